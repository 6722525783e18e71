/*
 * Holds the four values of a session, set once by the constructor and only read afterwards;
 * GeocarSharedPrefs.getSession builds it from stored preferences.
 */
package pt.cytafen.gggeocarmobile.dto;

public class GeocarSession {

    private String _username;
    private String _passsw;
    private boolean _isTemp;
    private String _empresa;

    public GeocarSession(String username, String passw, String empresa, boolean isTemp){
        this._username = username;
        this._passsw = passw;
        this._empresa = empresa;
        this._isTemp = isTemp;
    }

    public String getUsername() {
        return _username;
    }

    public String getPassw() {
        return _passsw;
    }

    public boolean isTemp() {
        return _isTemp;
    }

    public String getEmpresa() { return _empresa; }

    @Override
    public String toString() {
        // The text is labelled AppSession and includes all four fields.
        return "AppSession{" +
                "_username='" + _username + '\'' +
                ", _passsw='" + _passsw + '\'' +
                ", _empresa='" + _empresa + '\'' +
                ", _isTemp=" + _isTemp +
                '}';
    }
}
