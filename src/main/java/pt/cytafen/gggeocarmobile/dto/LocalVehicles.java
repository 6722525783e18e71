/*
 * Pairs a vehicle list with the index of the selected one.
 */
package pt.cytafen.gggeocarmobile.dto;

import java.util.ArrayList;

public class LocalVehicles {

    private ArrayList<GeocarViatura > _vehicles;
    private int _selectedPos;

    public LocalVehicles (ArrayList<GeocarViatura> vehicles, int selectionPos) {
        _vehicles = vehicles;
        _selectedPos = selectionPos;
    }

    public ArrayList<GeocarViatura>  getVehicles () {
        return _vehicles;
    }

    public GeocarViatura getSelectedCurInfo() {
        // -1 means no selection and gives null; any other value must be a valid index into the
        // list.
        return (_selectedPos != -1?_vehicles.get(_selectedPos):null);
    }
}
