/*
 * Holds a table's name and columns and turns them into its CREATE TABLE text.
 */
package pt.cytafen.core.ggutils.sqlite;

public class SQLiteTable {

    private final String _name;
    private final SQLiteColumn[] _columns;

    public SQLiteTable(String name, SQLiteColumn[] columns) {
        _name = name;
        _columns = columns;
    }

    /**
     * The CREATE TABLE statement of this table's columns and types.
     */
    public String getSQLiteScript() {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + _name + " (");
        for (int i = 0; i < _columns.length; i++) {
            // The separator goes before every column but the first: columns id INTEGER and name
            // TEXT give (id INTEGER, name TEXT).
            sql.append(i > 0 ? ", " : "").append(_columns[i].getName()).append(' ').append(_columns[i].getType());
        }
        return sql.append(')').toString();
    }
}
