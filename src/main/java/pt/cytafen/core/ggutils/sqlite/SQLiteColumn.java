package pt.cytafen.core.ggutils.sqlite;

/**
 * A column's name and SQL type. toString gives the name, so a column can be written straight into
 * SQL text.
 */
public class SQLiteColumn {

    private final String _name;
    private final String _type;

    public SQLiteColumn(String name, String type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    String getType() {
        return _type;
    }

    @Override
    public String toString() {
        return _name;
    }
}
