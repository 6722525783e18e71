/*
 * Turns one vehicle position row into a map marker that can be clustered, drawing its bitmap from
 * a VehicleMarkerConfig. Either constructor stores the telemetry fields, loads the arrow bitmaps
 * and colours, then calls buildIcon. buildIcon composes an optional icon-and-plate box with a
 * pointer below it and, when configured, a rotated arrow or a stop dot at the pointer tip. It
 * writes the result into the inherited bitIcon and iconOffset. setDirection and setSelected change
 * state and redraw, reusing and restyling the inherited paint each time.
 */
package pt.cytafen.gggeocarmobile.dto;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import pt.cytafen.core.gggoogmaps.GGMarker;
import pt.cytafen.gggeocarmobile.R;

public class GeocarViatura extends GGMarker implements ClusterItem {

    public static final int VEL_MIN_ON_MOVE = 4;
    /**
     * Status codes matched against geocarStatus: 1 and 2 get a direction arrow in buildIcon, and
     * any other value gets the stop dot.
     */
    public static final int VIAT_STATUS_ON_MOVE = 1;
    public static final int VIAT_STATUS_ON_RALENTI = 2;
    public static final int VIAT_STATUS_ON_STOP = 3;
    public static final int VIAT_STATUS_NO_COMUNICATION = 4;

    private long dataHora;
    private long kms;
    private int vel;
    private int alCount;
    private int geocarStatus;
    private Float dir;
    private Float canFuelLevel;
    private String matricula;
    private String frotaNome;
    private String per;
    private String morada;
    private String icon;
    private String condutor;
    private String tipoSubscr;
    private Integer canRPM, canTemperature, canRuntime;

    /**
     * Decoded once per instance; the idle arrow is positioned and rotated using the moving arrow's
     * dimensions.
     */
    private Bitmap _arrowMove, _arrowRalent;
    private int _primaryColor, _primaryColorClicked, _stopColor;
    private Context _ctx;
    private boolean _isSelected;
    private VehicleMarkerConfig _markerConfig;

    /**
     * Maps a cursor row by fixed column position, so the query's column order must match these
     * indices, and the cursor must already sit on a row. Columns 8, 13 and 18 to 22 turn SQL NULL
     * into null; the others are read directly.
     */
    public GeocarViatura (Context ctx, VehicleMarkerConfig markerConfig, Cursor cursor) {
        this(ctx
                , markerConfig
                , cursor.getLong(0)
                , cursor.getLong(7)
                , cursor.getLong(11)
                , cursor.getDouble(2)
                , cursor.getDouble(3)
                , cursor.getInt(5)
                , cursor.getInt(15)
                , cursor.getInt(17)
                , cursor.getString(1)
                , cursor.isNull(8)?null:cursor.getString(8)
                , cursor.getString(6)
                , cursor.getString(4)
                , cursor.getString(12)
                , cursor.isNull(13)?null:cursor.getString(13)
                , cursor.getString(23)
                , cursor.isNull(18)?null:cursor.getFloat(18)
                , cursor.isNull(20)?null:cursor.getFloat(20)
                , cursor.isNull(19)?null:cursor.getInt(19)
                , cursor.isNull(21)?null:cursor.getInt(21)
                , cursor.isNull(22)?null:cursor.getInt(22));
    }

    public GeocarViatura(Context context, VehicleMarkerConfig markerConfig, long id, long dateHora,
                         long kms, double lat, double lng, int vel, int alCount, int geocarStatus,
                         String matricula, String frotaNome, String per, String morada, String icon,
                         String condutor, String tipoSubscr, Float dir, Float canFuelLevel,
                         Integer canRPM, Integer canTemperature, Integer canRuntime) {
        super(context, id, lat, lng);
        this.dataHora = dateHora;
        this.kms = kms;
        this.matricula = matricula;
        this.frotaNome = frotaNome;
        this.morada = morada;
        this.icon = icon;
        this.condutor = condutor;
        this.tipoSubscr = tipoSubscr;
        this.vel = vel;
        this.per = per;
        this.alCount = alCount;
        this.geocarStatus = geocarStatus;
        this.dir = dir;
        this.canFuelLevel = canFuelLevel;
        this.canRPM = canRPM;
        this.canTemperature = canTemperature;
        this.canRuntime = canRuntime;
        _ctx = context;
        _markerConfig = markerConfig;
        _isSelected = false;
        // Set before buildIcon runs, because the plate text bounds measured there depend on this
        // size.
        paint.setTextSize(12 * covertMetric);
        // Arrows and colours must be loaded before the final buildIcon call, which reads them.
        _arrowMove = BitmapFactory.decodeResource(_ctx .getResources(), R.drawable.viat_direction_onmove);
        _arrowRalent = BitmapFactory.decodeResource(_ctx .getResources(), R.drawable.viat_direction_onral);
        _primaryColor = ContextCompat.getColor(_ctx, R.color.gg_primary_color);
        _primaryColorClicked = ContextCompat.getColor(_ctx, R.color.gg_primary_color_disable);
        _stopColor = ContextCompat.getColor (_ctx, R.color.viat_status_stop);
        buildIcon();
    }

    @Override
    protected void buildIcon() {
        float topMarg;
        // getIdentifier returns 0 when no drawable named viaticon_ plus the icon code exists, so
        // unknown codes fall back to the generic marker.
        int iconResId = _ctx.getResources().getIdentifier("viaticon_" + icon, "drawable", _ctx.getPackageName());
        iconResId = (iconResId == 0?R.drawable.viaticon_marker:iconResId);
        Bitmap ic = BitmapFactory.decodeResource(_ctx.getResources(), iconResId);

        Rect rBounds = new Rect();
        // rBounds stays 0 by 0 when the plate is hidden, so it adds nothing to width or height;
        // when shown, matricula must be non-null.
        if (_markerConfig.isShowPlate()) paint.getTextBounds(matricula, 0,  matricula .length(), rBounds);
        // Used as the height of the pointer triangle drawn under the box (see getMarkerBoxPath).
        topMarg = 12 * covertMetric;

        float iconWidth, iconHeight;
        // A configured width of 0 or less gives 0, which skips the outline below.
        float strokeWidth = (_markerConfig.getStrokeWidth() > 0 ? _markerConfig.getStrokeWidth() * covertMetric : 0);
        // Padding of 2*covertMetric on each side, plus icon, plate and a 2*covertMetric gap when
        // both show: with covertMetric 2, a 40 px icon and a 60 px plate, 8 + 40 + 60 + 4 = 112.
        iconWidth = 4*covertMetric + (_markerConfig.isShowIcon()?ic.getWidth():0) + rBounds.width() + (_markerConfig.isShowIcon() && _markerConfig.isShowPlate()?2*covertMetric:0);
        // The taller of icon and plate plus the same padding: max(40, 20) + 8 = 48 in the example
        // above.
        iconHeight = Math.max((_markerConfig.isShowIcon()?ic.getHeight():0), rBounds.height()) + 4*covertMetric;
        Bitmap b;
        Canvas c;
        float bodyMargV;
        // Arrow or dot appear only when direction is enabled and dir is known; bodyMargV is the
        // part of them hanging below the pointer tip.
        if (_markerConfig.isShowDirection() && dir != null) {
            paint.setAlpha(250);
            if (geocarStatus == VIAT_STATUS_ON_MOVE || geocarStatus == VIAT_STATUS_ON_RALENTI)
            {
                bodyMargV = _arrowMove.getHeight()/2f;
                b = Bitmap.createBitmap((int) (Math.max(_arrowMove.getWidth(), iconWidth)), (int) (topMarg+iconHeight + bodyMargV), Bitmap.Config.ARGB_8888);
                c = new Canvas(b);
                Matrix mat = new Matrix();
                // Rotates about the arrow's own centre, then moves that centre onto the pointer
                // tip at (iconWidth/2, topMarg+iconHeight), clamped at 0 so it stays inside the
                // bitmap.
                mat.postRotate(dir, _arrowMove.getWidth() / 2f, _arrowMove.getHeight() / 2f);
                mat.postTranslate(Math.max((iconWidth / 2f) - _arrowMove.getWidth() / 2f, 0), Math.max((topMarg+iconHeight)-_arrowMove.getHeight()/2f, 0));
                c.drawBitmap( (geocarStatus == VIAT_STATUS_ON_MOVE ? _arrowMove : _arrowRalent), mat, paint);
            }
            else
            {
                // Stopped or silent vehicles get a dot of radius 4*covertMetric centred on the
                // pointer tip, filled with the stop colour and then outlined in black.
                bodyMargV = 4*covertMetric;
                float circleDimension = bodyMargV*2;
                b = Bitmap.createBitmap((int) (Math.max(circleDimension, iconWidth)), (int) (topMarg+iconHeight + bodyMargV), Bitmap.Config.ARGB_8888);
                c = new Canvas(b);
                paint.setStrokeWidth(1);
                paint.setColor(_stopColor);
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle (Math.max(iconWidth, circleDimension)/2f, iconHeight+topMarg, bodyMargV, paint);
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                c.drawCircle (Math.max(iconWidth, circleDimension)/2f, iconHeight+topMarg, bodyMargV, paint);
            }
        }
        else {

            // Without direction the bitmap ends exactly at the pointer tip.
            b = Bitmap.createBitmap((int) iconWidth, (int) (topMarg + iconHeight), Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            bodyMargV = 0;
        }
        // With neither icon nor plate, only the arrow or dot is drawn; with no direction either,
        // the bitmap stays transparent.
        if ( _markerConfig.isShowIcon() || _markerConfig.isShowPlate() ) {
            Path p = getMarkerBoxPath(topMarg, iconWidth , iconHeight);
            if (_markerConfig.getBackgroundAlpha() > 0) {
                paint.setStyle(Paint.Style.FILL);
                // Selection only changes the fill colour, so it shows only when backgroundAlpha is
                // above 0.
                if (_isSelected) paint.setColor(_primaryColorClicked);
                else paint.setColor(Color.WHITE);
                // Alpha must come after setColor, because setColor replaces the paint's alpha with
                // the colour's own.
                paint.setAlpha(_markerConfig.getBackgroundAlpha());
                c.drawPath(p, paint);
            }
            if (strokeWidth > 0) {
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(_primaryColor);
                c.drawPath(p, paint);
            }
            if (_markerConfig.isShowIcon()) {
                paint.setAlpha(255);
                // Bottom-aligned with 2*covertMetric left and bottom padding: 48 - 40 - 4 = 4 from
                // the top in the example.
                c.drawBitmap(ic, covertMetric * 2, iconHeight - ic.getHeight() - 2*covertMetric, paint);
            }
            if (_markerConfig.isShowPlate()) {
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(255);
                // Right-aligned with 2*covertMetric padding; the baseline sits half the text
                // height below the box's vertical centre, which roughly centres the glyphs.
                c.drawText(matricula, iconWidth - (2 * covertMetric) - rBounds.width(),
                        (iconHeight/2f) + (rBounds.height()/2f),
                        paint);
            }
        }
        bitIcon = b;
        // Anchor is the horizontal centre and, vertically, the pointer tip. A 30 px arrow gives
        // bodyMargV 15 and height 24 + 48 + 15 = 87, so 72/87 ≈ 0.83; without direction it is 1,
        // the bottom edge.
        iconOffset = new float[]{.5f, (bitIcon .getHeight()-bodyMargV)/bitIcon .getHeight()};
    }

    /**
     * Box outline with a centred triangle below it: its base width and height both equal
     * peakHeight, and its tip is at (boxWidth/2, boxHeight + peakHeight).
     */
    private Path getMarkerBoxPath(float peakHeight, float boxWidth, float boxHeight) {
        Path p = new Path();
        p.moveTo(0,0);
        p.lineTo(0,boxHeight);
        p.lineTo((boxWidth/2)-(peakHeight/2), boxHeight);
        p.lineTo(boxWidth/2, peakHeight + boxHeight);
        p.lineTo((boxWidth/2)+(peakHeight/2), boxHeight);
        p.lineTo(boxWidth, boxHeight);
        p.lineTo(boxWidth,0);
        p.lineTo(0,0);
        p.close();
        return p;
    }

    public long getDataHora() {
        return dataHora;
    }

    public long getKms() {
        return kms;
    }

    public String getMatricula() {
        return matricula;
    }

    public String getFrotaNome() {
        return frotaNome;
    }

    public String getMorada() {
        return morada;
    }

    public int getVel() {
        return vel;
    }

    public String getIcon() {
        return icon;
    }

    public String getCondutor() {
        return condutor;
    }

    public int getAlCount() {
        return alCount;
    }

    public String getTipoSubscr() {
        return tipoSubscr;
    }

    /**
     * Rebuilds the bitmap at once; a null dir drops the arrow or dot.
     */
    public void setDirection(Float dir ) {
        this.dir = dir;
        buildIcon();
    }

    /**
     * Cluster position is the inherited locPoint.
     */
    @Override
    public LatLng getPosition() {
        return locPoint;
    }

    /**
     * Title and snippet are empty for the clustering API.
     */
    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSnippet() {
        return "";
    }

    public int getGeocarStatus () {
        return geocarStatus;
    }

    public Float getCanFuelLevel() {
        return canFuelLevel;
    }

    public Integer getCanRuntime() {
        return canRuntime;
    }

    public Integer getCanRPM() {
        return canRPM;
    }

    public Integer getCanTemperature() {
        return canTemperature;
    }

    /**
     * Rebuilds so the fill switches between the disabled primary colour and white.
     */
    public void setSelected(boolean selected) {
        _isSelected = selected;
        buildIcon();
    }

    public boolean isSelected() {
        return _isSelected;
    }

    @Override
    public String toString() {
        return "GeocarViatura{" +
                "dataHora=" + dataHora +
                ", kms=" + kms +
                ", vel=" + vel +
                ", alCount=" + alCount +
                ", geocarStatus=" + geocarStatus +
                ", dir=" + dir +
                ", canFuelLevel=" + canFuelLevel +
                ", matricula='" + matricula + '\'' +
                ", frotaNome='" + frotaNome + '\'' +
                ", per='" + per + '\'' +
                ", morada='" + morada + '\'' +
                ", icon='" + icon + '\'' +
                ", condutor='" + condutor + '\'' +
                ", tipoSubscr='" + tipoSubscr + '\'' +
                ", canRPM=" + canRPM +
                ", canTemperature=" + canTemperature +
                ", canRuntime=" + canRuntime +
                '}';
    }
}
