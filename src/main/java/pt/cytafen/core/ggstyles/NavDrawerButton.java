/*
 * Turns a navigation-drawer item into one view holding a title, an icon and a badge, with the
 * title and icon read from XML attributes and both tinted by selection state. The setters only
 * store state and call invalidate(). onDraw then copies that state into the child views, so colors
 * and badge visibility change on the next draw pass. Clicks reach the stored listener from
 * dispatchTouchEvent instead of through View's own click handling.
 */
package pt.cytafen.core.ggstyles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class NavDrawerButton extends LinearLayout {

  private TextView _title;
  private TextView _badget;
  private String _badgetText;
  private ImageView _pic;
  /**
   * Title text color as inflated, captured before any tint is applied; it is restored whenever the
   * item is not selected.
   */
  private int _defaultColor;
  private int _selectedColor;
  private View.OnClickListener _listener;
  private boolean _selected = false;

  public NavDrawerButton(Context context) {
    super(context);
    init(context, null);
  }

  public NavDrawerButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs);
  }

  private void init(Context context, AttributeSet attrs) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with this as the root attaches the layout's views as children of this LinearLayout
    // and returns this, so lay is this view itself.
    LinearLayout lay = (LinearLayout) inflater.inflate(R.layout.ggstyle_navdrawer_item, this);
    _title = (TextView) lay.findViewById(R.id.tv_text);
    _pic = (ImageView) lay.findViewById(R.id.iv_icon);
    _badget = (TextView) lay.findViewById(R.id.tv_badget);

    //get default color
    _defaultColor = _title.getCurrentTextColor();
    // A layout without a background skips onDraw, where the selection and badge are applied.
    setWillNotDraw(false);
    //get color selected
    _selectedColor = ContextCompat.getColor(context, R.color.gg_primary_color);

    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.GGNavDrawerButtun);
    String textTitle = arr.getString(R.styleable.GGNavDrawerButtun_ggtitle);
    Drawable icon = arr.getDrawable(R.styleable.GGNavDrawerButtun_ggicon);
    // The array is recycled as soon as both values are read and must not be touched afterwards.
    arr.recycle();

    _title.setText(textTitle);
    // A missing ggicon leaves whatever drawable the inflated layout already set.
    if (icon != null) {
      _pic.setImageDrawable(icon);
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (_selected) {
      _title.setTextColor(_selectedColor);
      // SRC_IN paints every opaque pixel of the icon in the color and keeps only the icon's alpha,
      // so the icon and the title share one color.
      _pic.setColorFilter(_selectedColor, PorterDuff.Mode.SRC_IN);
    } else {
      _title.setTextColor(_defaultColor);
      _pic.setColorFilter(_defaultColor, PorterDuff.Mode.SRC_IN);
    }
    // Null hides the badge with GONE, so it takes no space; any non-null string, even an empty
    // one, shows it.
    if (_badgetText != null) {
      _badget.setVisibility(View.VISIBLE);
      _badget.setText(_badgetText);
    } else {
      _badget.setVisibility(View.GONE);
    }

    super.onDraw(canvas);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // Fires on ACTION_UP only, before super handles the event, whatever super returns.
    if (ev.getAction() == MotionEvent.ACTION_UP && _listener != null) {
      _listener.onClick(this);
    }
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public void setOnClickListener(View.OnClickListener l) {
    // The listener is kept here instead of being registered with View, so clicks only come through
    // dispatchTouchEvent. Being clickable makes this view claim the down event, so the up reaches it.
    _listener = l;
    setClickable(true);
  }

  public void setMenuSelected(boolean selected) {
    _selected = selected;
    // invalidate schedules onDraw, which applies the tint; nothing changes on screen until then.
    invalidate();
  }

  public void setBadgetText(String text) {
    _badgetText = text;
    invalidate();
  }
}
