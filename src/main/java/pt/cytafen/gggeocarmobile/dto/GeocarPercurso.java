/*
 * Builds up one route segment for map display. The constructor seeds a polyline, a bounding box
 * and a speed series with the first point. addPointToPath appends later points and updates
 * distance, end data and speed stats, and addLink puts an extra point in front. getPolyline hands
 * the line to the map in the colour last given to set_pathColor.
 */
package pt.cytafen.gggeocarmobile.dto;

import com.github.mikephil.charting.data.Entry;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

public class GeocarPercurso {

    private LatLngBounds latlngBounds;
    private PolylineOptions _path;
    private LatLng _start;
    private LatLng _end;
    private String _startAddr;
    private String _endAddr;
    private boolean _visible;
    private int _pathColor;
    private int _kms;
    private long _startDH;
    private long _endDH;
    private int _velMax;
    private long _totalVel;
    private ArrayList<Entry> _velGraphEntries;
    private boolean _lastPer = false;

    /**
     * The starting speed becomes the first graph entry, at x 0, and seeds both the total and the
     * maximum, so the series is never empty and getVelAvg never divides by zero.
     */
    public GeocarPercurso(LatLng start, long dh, String startAddr, int velint) {
        _velGraphEntries = new ArrayList<>();
        this._start = start;
        this._path = new PolylineOptions().add(start);
        this.latlngBounds = new LatLngBounds.Builder().include(start).build();
        this._kms = 0;
        this._startDH = dh;
        this._startAddr = startAddr;
        this._velGraphEntries.add(new Entry(_velGraphEntries.size(), velint));
        this._totalVel = velint;
        this._velMax = velint;
        this._visible = true;
    }

    /**
     * End fields stay null or 0 until this is first called. Only positive kms are added, so 0 or
     * negative distances leave the total unchanged. Each call adds a graph entry whose x is the
     * count before adding: 0, 1, 2 and so on.
     */
    public void addPointToPath(LatLng pt, int kms, long dh, String address, int velint) {
        this._path.add(pt);
        if (kms > 0)
            this._kms += kms;
        this._endDH = dh;
        this._end = pt;
        this._endAddr = address;
        this._velGraphEntries.add(new Entry(_velGraphEntries.size(), velint));
        this._totalVel = this._totalVel + velint;
        this._velMax = Math.max(this._velMax, velint);
        latlngBounds = latlngBounds.including(pt);
    }

    /**
     * Rebuilds the polyline with pt first and the old points after it. Start address, start time
     * and the speed series stay unchanged, so getNumPoints then counts one more point than the
     * graph has entries.
     */
    public void addLink(LatLng pt) {
        _path = new PolylineOptions().add(pt).addAll(_path.getPoints());
        this._start = pt;
        latlngBounds = latlngBounds.including(pt);
    }

    public void set_pathColor(int color) {
        this._pathColor = color;
    }

    public int getkms() {
        return _kms;
    }

    public LatLng getStart() {
        return this._start;
    }

    public LatLng getEnd() {
        return this._end;
    }

    public PolylineOptions getPolyline() {
        // Sets the colour on the stored options object itself and returns that same object, not a
        // copy.
        return this._path.color(_pathColor);
    }

    public int getNumPoints() {
        return this._path.getPoints().size();
    }

    public long getStartDH() {
        return _startDH;
    }

    public long getEndDH() {
        return _endDH;
    }

    public boolean isVisible() {
        return this._visible;
    }

    public void setVisible(boolean visible){
        this._visible = visible;
    }

    public LatLngBounds getBoundingBox(){
        return this.latlngBounds;
    }

    public String getStartAddr() {
        return _startAddr;
    }

    public String getEndtAddr() {
        return _endAddr;
    }

    public ArrayList<Entry> getVelGraphEntries() {
        return _velGraphEntries;
    }

    public int getVelMax() {
        return _velMax;
    }

    public int getVelAvg() {
        // Integer average of every speed added; for speeds 40, 60 and 80, the total of 180 divided
        // by 3 entries gives 60.
        return (int)(this._totalVel / this._velGraphEntries.size());
    }

    public boolean isLastPer() {
        return _lastPer;
    }

    public void setLastPer(boolean lastPer) {
        this._lastPer = lastPer;
    }
}
