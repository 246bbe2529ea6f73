/*
 * Builds, entirely in code, the view tree for a large in-app message from a PushData record and an
 * image path. The constructor reads colors and fonts from the message content with fallbacks,
 * wraps the image in an optional bordered frame, and stacks the title, the body and up to three
 * action buttons in a vertical text column. It then places the image and the column vertically or
 * side by side, depending on the screen orientation at construction. An exception anywhere in
 * construction is logged and ends the build, leaving only what was already added. Each button's
 * click passes its action's event and link to the listener held by the base class.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;

public class LargeIAMRootView extends BaseRootView {

    private static final String TAG = LargeIAMRootView.class.getSimpleName();

    /**
     * Raw pixel value, not converted from dp, used as vertical padding on the title and body and
     * as the top and bottom margin of each button.
     */
    private static final int VERTICAL_PADDING = 12;
    /**
     * Button labels longer than this are cut to their first 18 characters.
     */
    private static final int BUTTON_CHAR_MAX = 18;

    /**
     * Public tag values set on the root and its children, so other code can locate them with
     * findViewWithTag; each one is the class name plus a distinct suffix.
     */
    public static final Object TAG_ROOT_LAYOUT = LargeIAMRootView.class.getName() + ".TAG_ROOT_LAYOUT";
    public static final Object TAG_TITLE = LargeIAMRootView.class.getName() + ".TAG_TITLE";
    public static final Object TAG_BODY = LargeIAMRootView.class.getName() + ".TAG_BODY";
    public static final Object TAG_GRAPHIC = LargeIAMRootView.class.getName() + ".TAG_GRAPHIC";
    /**
     * One tag per button slot; the array length caps how many buttons are created, so a message
     * with five actions shows at most three.
     */
    public static final Object[] TAG_BUTTON = {
            LargeIAMRootView.class.getName() + ".TAG_BUTTON_1",
            LargeIAMRootView.class.getName() + ".TAG_BUTTON_2",
            LargeIAMRootView.class.getName() + ".TAG_BUTTON_3"
        };

    private ImageView imgGraphic;
    private TextView txtTitle;
    private TextView txtBody;
    /**
     * graphLayout stays null unless the graphic has a border, and the later addView adds either
     * the bare image or this wrapper depending on that.
     */
    private LinearLayout graphLayout;
    private LinearLayout textLayout;
    private LinearLayout buttonLayout;

    public LargeIAMRootView(final Context context, PushData pushData, String imagePath) {
        super(context, pushData, imagePath);

        try {

            // Defaults used when the content gives no color or a color fails to parse.
            int textColor = Color.parseColor("#4e4e4e");
            int bodyColor = Color.parseColor("#4e4e4e");
            int backgroundColor = Color.parseColor("#efefef");
            // borderColor is only read when hasBorder is true, so its zero default never reaches a
            // drawable.
            int borderColor = 0;
            boolean hasBorder = false;

            // All color parsing shares one try block: a failure skips the remaining assignments
            // but keeps those already made, so a bad body color still leaves a parsed title color
            // in place.
            try {
                // Font and background colors
                if (pushData.content.titleFont != null && pushData.content.titleFont.color != null) {
                    textColor = Color.parseColor(pushData.content.titleFont.color);
                }

                if (pushData.content.bodyFont != null && pushData.content.bodyFont.color != null) {
                    bodyColor = Color.parseColor(pushData.content.bodyFont.color);
                }

                if (pushData.content.background != null) {
                    backgroundColor = Color.parseColor(pushData.content.background.color);
                    borderColor = Color.parseColor(pushData.content.background.borderColor);
                    // hasBorder is assigned only after both background colors parse, so a bad
                    // background or border color leaves the root without a border.
                    hasBorder = pushData.content.background.border;
                }

            } catch (Exception e) {

                SLog.w(TAG, "Unable to parse color specification: " + e.getMessage());
            }

            // Plain rectangular background
            ShapeDrawable rect = new ShapeDrawable();
            rect.setShape(new RectShape());
            rect.getPaint().setColor(backgroundColor);

            // Does this layout have a border?
            if (hasBorder) {
                GradientDrawable gradient = new GradientDrawable();
                gradient.setColor(backgroundColor);
                // Six-pixel outline; the eight-pixel padding set next keeps child views from
                // covering it.
                gradient.setStroke(6, borderColor);

                setPadding(8,8,8,8);
                setBackground(gradient);
            }
            else {

                setBackground(rect);
            }


            imgGraphic = new ImageView (getContext());
            imgGraphic.setTag(TAG_GRAPHIC);
            graphLayout = null;
            imgGraphic.setPadding(0, 0, 0, 0);
            imgGraphic.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Does the image have a border
            if ((pushData.content.graphicBorder != null) && (pushData.content.graphicBorder.border)) {

                imgGraphic.setCropToPadding(true);
                GradientDrawable outlineGradient = new GradientDrawable();

                // Black is kept when the border color is missing or fails to parse; the error is
                // logged and the build continues.
                int imgBorderColor = Color.BLACK;
                try{
                   imgBorderColor = Color.parseColor(pushData.content.graphicBorder.borderColor);

                } catch(Exception e) {

                    SLog.w(TAG, "Error parsing push data: " + e.getMessage());
                }

                outlineGradient.setStroke(6, imgBorderColor);

                // The bordered graphic sits in its own LinearLayout whose background draws the
                // outline, with 8 pixels of padding between stroke and image.
                graphLayout = new LinearLayout (getContext());
                graphLayout.setPadding(8, 8, 8, 8);
                graphLayout.addView(imgGraphic);
                graphLayout.setBackground(outlineGradient);
            }

            // The 320 and 227 match the numbers used later for the portrait image size; a null
            // result leaves the image view empty but still in the layout.
            Bitmap bitmap = ImageHandler.loadAndScaleImage(context, imagePath, 320, 227);

            if (bitmap != null) {

                imgGraphic.setImageBitmap(bitmap);
            }

            txtTitle = new TextView(getContext());
            txtTitle.setTag(TAG_TITLE);
            txtTitle.setMaxLines(2);
            txtTitle.setText(pushData.content.title == null ? "" : pushData.content.title);
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            if (pushData.content.titleFont != null) {

                // A title font replaces the 16sp default with its own size; only the styles
                // normal, bold and italic change the typeface, and any other style leaves it
                // unchanged.
                txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, pushData.content.titleFont.size);

                if ("normal".equals(pushData.content.titleFont.style)) {
                    txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.NORMAL);
                }
                else if ("bold".equals(pushData.content.titleFont.style)) {
                    txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
                }
                else if ("italic".equals(pushData.content.titleFont.style)) {
                    txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.ITALIC);
                }
            }

            txtTitle.setLetterSpacing(.1f);
            txtTitle.setTextColor(textColor);
            txtTitle.setPadding(27, VERTICAL_PADDING, 27, VERTICAL_PADDING);
            txtTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);


            txtBody = new TextView(getContext());
            txtBody.setTag(TAG_BODY);
            // Body lines shrink as the action count grows: no actions array or an empty one gives
            // 5 lines, one action gives 4, three give 2, and five still give 2 because of the
            // floor, even though only three buttons are drawn.
            txtBody.setMaxLines(pushData.actions == null ? 5 : Math.max(2, 5 - pushData.actions.length));
            txtBody.setText(pushData.content.body == null ? "" : pushData.content.body);
            txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

            if (pushData.content.bodyFont != null) {

                // Same font override as the title, starting from a 12sp default.
                txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, pushData.content.bodyFont.size);

                if ("normal".equals(pushData.content.bodyFont.style)) {
                    txtBody.setTypeface(txtBody.getTypeface(), Typeface.NORMAL);
                }
                else if ("bold".equals(pushData.content.bodyFont.style)) {
                    txtBody.setTypeface(txtBody.getTypeface(), Typeface.BOLD);
                }
                else if ("italic".equals(pushData.content.bodyFont.style)) {
                    txtBody.setTypeface(txtBody.getTypeface(), Typeface.ITALIC);
                }
            }

            txtBody.setTextColor(bodyColor);
            txtBody.setGravity(Gravity.CENTER_HORIZONTAL);
            txtBody.setPadding(27, VERTICAL_PADDING, 27, VERTICAL_PADDING);

            txtBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));

            // Vertical column that holds the title, the body and then the button layout, painted
            // with the same background color as the root.
            textLayout = new LinearLayout (getContext());
            textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            textLayout.setOrientation(LinearLayout.VERTICAL);
            textLayout.setBackgroundColor(backgroundColor);
            textLayout.addView(txtTitle);
            textLayout.addView(txtBody);

            LinearLayout.LayoutParams buttonLayoutParams;

            // Create the button layout
            buttonLayout = new LinearLayout (getContext());
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT));
            buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            // aIdx counts used button slots, not drawn buttons.
            int aIdx = 0;

            // A null actions array is treated as empty, so the loop adds no buttons.
            PushData.Action[] actions = pushData.actions == null ? new PushData.Action[0] : pushData.actions;

            for (PushData.Action action : actions) {

                // The layout holds as many buttons as it has tags
                if (aIdx == TAG_BUTTON.length) {
                    break;
                }

                Button btn = new Button(getContext());
                // The slot and tag are taken before the null check, so a null entry in actions
                // uses up one of the three slots without adding a button.
                btn.setTag(TAG_BUTTON[aIdx++]);

                // Decide on the button width
                if (pushData.constrainWidths) {

                    // With constrainWidths every button fills the column width; otherwise it wraps
                    // its label, and the height is 38 dp either way.
                    buttonLayoutParams = new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT, ImageHandler.dipsToPixels(context, 38));
                }
                else {

                    buttonLayoutParams = new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, ImageHandler.dipsToPixels(context, 38));
                }

                // Margins are in pixels and equal the text padding.
                buttonLayoutParams.setMargins(0, VERTICAL_PADDING,0,VERTICAL_PADDING);
                btn.setLayoutParams(buttonLayoutParams);
                btn.setPadding(ImageHandler.dipsToPixels(context,5), 0,
                        ImageHandler.dipsToPixels(context,5), 0);

                if (action != null) {
                    // Label
                    String label = action.label == null ? "" : action.label;
                    // Example: a 25-character label keeps characters 0 to 17 and drops the last 7.
                    label = label.length() > BUTTON_CHAR_MAX ? label.substring(0, BUTTON_CHAR_MAX) : label;
                    btn.setText(label);
                    btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    btn.setTypeface(Typeface.DEFAULT);

                    if (action.font != null) {

                        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, action.font.size);

                        if ("normal".equals(action.font.style)) {
                            btn.setTypeface(btn.getTypeface(), Typeface.NORMAL);
                        }
                        else if ("bold".equals(action.font.style)) {
                            btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
                        }
                        else if ("italic".equals(action.font.style)) {
                            btn.setTypeface(btn.getTypeface(), Typeface.ITALIC);
                        }
                    }

                    // Background color and border flag
                    int buttonColor = backgroundColor;
                    // Without a background spec the button gets a border and the root background
                    // color; with one, both come from the spec, and a color that fails to parse
                    // throws into the outer catch, which ends the whole build.
                    boolean buttonBorder = true;

                    if (action.background != null) {

                        buttonBorder = action.background.border;
                        buttonColor = action.background.color != null ? Color.parseColor(action.background.color) : buttonColor;
                    }

                    // The minimum width is in raw pixels.
                    btn.setMinWidth(90);
                    // Button text takes the title color unless the action's font names its own
                    // color.
                    btn.setTextColor(textColor);

                    if (action.font !=null && action.font.color != null) {

                        btn.setTextColor(Color.parseColor(action.font.color));
                    }

                    // The button keeps this plain color when neither a border nor a background
                    // color produces the layered drawable below.
                    btn.setBackgroundColor(buttonColor);
                    btn.setGravity(Gravity.CENTER);
                    btn.setAllCaps(false); // Ignore default caps

                    // Button Shape
                    // Rounded corners
                    final int cornerRadius = action.cornerRadius > 0 ?
                            ImageHandler.dipsToPixels(context, action.cornerRadius) : 0;
                    // RoundRectShape takes an x and a y radius for each of the four corners, so
                    // all eight entries hold the same pixel radius; with a radius of 0 or less,
                    // plain RectShapes are used and the array goes unused.
                    final float buttonCorners[] = {
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius
                    };

                    // Border (by default a dark outline)
                    ShapeDrawable borderShape = null;
                    // The border is a 4-pixel stroked outline, black unless the background spec
                    // names a border color, and rounded when the action has a corner radius.
                    if(buttonBorder) {

                        borderShape = new ShapeDrawable();
                        borderShape.setShape(new RectShape());

                        if (action.cornerRadius > 0) {

                            borderShape.setShape(new RoundRectShape(buttonCorners, null, null));
                        }

                        borderShape.getPaint().setColor(Color.BLACK);

                        // Specific border color
                        if (action.background != null && action.background.borderColor != null) {

                            borderShape.getPaint().setColor(Color.parseColor(action.background.borderColor));
                        }

                        borderShape.getPaint().setStrokeWidth(4);
                        borderShape.getPaint().setStyle(Paint.Style.STROKE);
                    }

                    // Button background color
                    ShapeDrawable buttonRect = null;

                    // A fill layer is built only when the action names a background color; it
                    // repeats the plain color set above but follows the rounded corners.
                    if (action.background != null && action.background.color != null) {

                        buttonRect = new ShapeDrawable();
                        buttonRect.setShape(new RectShape());

                        if (action.cornerRadius > 0) {

                            buttonRect.setShape(new RoundRectShape(buttonCorners, null, null));
                        }

                        buttonRect.getPaint().setColor(Color.parseColor(action.background.color));
                    }

                    if (borderShape != null || buttonRect != null) {

                        // layerIdx ends as the index of the fill layer: 1 when a border layer sits
                        // beneath it at index 0, otherwise 0.
                        int layerIdx = 0;
                        ArrayList<Drawable> layerList = new ArrayList<>();

                        if (borderShape != null) {

                            layerList.add(borderShape);
                            layerIdx = 1;
                        }

                        layerList.add(buttonRect);

                        LayerDrawable layerDrawable = new LayerDrawable(layerList.toArray(new Drawable[0]));

                        // Make room for the border
                        if (buttonRect != null) {

                            // The fill is inset 3 pixels on each side, so the outline shows around
                            // it when both layers exist.
                            layerDrawable.setLayerInset(layerIdx, 3, 3,3,3);
                        }

                        // Create the border around the button
                        if (borderShape != null) {

                            // The border layer is inset 2 pixels on each side.
                            layerDrawable.setLayerInset(0, 2, 2, 2, 2);
                        }

                        // The layered drawable replaces the plain color background set earlier.
                        btn.setBackground(layerDrawable);
                    }

                    // No state list animation on press
                    btn.setStateListAnimator(null);

                    // Tap Listener
                    btn.setOnClickListener(new ActionButtonListener(action));

                    // Add the button to the button layout
                    buttonLayout.addView(btn);
                }
            }

            // Buttons go below the body inside the text column.
            textLayout.addView(buttonLayout);

            // Orientation is taken from the context's configuration at construction time.
            int orientation = context.getResources().getConfiguration().orientation;

            // Portrait layout
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                        ImageHandler.dipsToPixels(context, 320), LayoutParams.MATCH_PARENT);
                // Weight 1 with MATCH_PARENT height lets the column take the height left over
                // after the image in the vertical portrait stack.
                textLayoutParams.weight = 1;
                textLayout.setLayoutParams(textLayoutParams);

                setOrientation(LinearLayout.VERTICAL);
            }
            // Landscape layout
            else {
                LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                        ImageHandler.dipsToPixels(context, 245), LayoutParams.WRAP_CONTENT);
                textLayout.setLayoutParams(textLayoutParams);

                // Only landscape places the image and text side by side; any other value, such as
                // an undefined orientation, stacks them vertically as in portrait.
                setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            }

            // Graphic
            if (graphLayout == null) {
                // The graphic is added before the text column, so it sits on top in portrait and
                // on the left in landscape.
                addView(imgGraphic);
            }
            else {
                addView(graphLayout);
            }


            // Text Layout
            addView(textLayout);

            // Set the position of the layout
            setGravity(Gravity.CENTER);

            LinearLayout.LayoutParams layoutParams;
            // The image gets 320 by 227 dp in portrait and 235 by 227 dp otherwise, centered in
            // its parent.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams = new LinearLayout.LayoutParams(ImageHandler.dipsToPixels(context, 320),
                        ImageHandler.dipsToPixels(context, 227));
            }
            else {
                layoutParams = new LinearLayout.LayoutParams(ImageHandler.dipsToPixels(context, 235),
                        ImageHandler.dipsToPixels(context, 227));
            }
            layoutParams.gravity = Gravity.CENTER;

            if (imgGraphic != null) {

                imgGraphic.setLayoutParams(layoutParams);
            }

            // Reached only when no step above threw, so this root tag marks a fully built view.
            setTag(TAG_ROOT_LAYOUT);
        }
        catch (Exception e) {

            // The log text falls back from the localized message to the plain message to a fixed
            // sentence, so an exception with no message still logs something.
            String msg = e.getLocalizedMessage();

            if (msg == null) {
                msg = e.getMessage();
            }

            if (msg == null) {
                msg = "An unknown exception occurred when parsing push data for large in-app message.";
            }

            SLog.e(TAG, msg);
        }
    }

    /**
     * Each button gets its own instance, bound to one action.
     */
    private class ActionButtonListener implements OnClickListener {

        private PushData.Action action;

        public ActionButtonListener(PushData.Action action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {

            SLog.d(TAG, "IAM Action: %s %s %s", action.label, action.link, action.event);

            // The listener is read from the base class at click time, so one set after
            // construction still receives the action; with none set, the click only logs.
            if (inAppActionListener != null) {
                inAppActionListener.onInAppMessageAction(LargeIAMRootView.this, action.event, action.link);
            }
        }
    }
}
