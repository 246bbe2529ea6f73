package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class SmallIAMRootView extends BaseRootView
{
    private static final String TAG = "SmallIAMRootView";

    /**
     * String tags built from the class name, so callers can find these views with findViewWithTag
     * without clashing with other classes' tags.
     */
    public static final Object TAG_ROOT_LAYOUT =  SmallIAMRootView.class.getName() + ".TAG_ROOT_LAYOUT";
    public static final Object TAG_BODY =  SmallIAMRootView.class.getName() + ".TAG_BODY";
    public static final Object TAG_GRAPHIC =  SmallIAMRootView.class.getName() + ".TAG_GRAPHIC";
    public static final Object TAG_CLOSE_BTN =  SmallIAMRootView.class.getName() + ".TAG_CLOSE_BTN";

    private boolean shouldAnimate = true;
    private PushData pushData;

    private String link;
    private String event;

    private RelativeLayout content;
    private ImageView imgGraphic;
    private RelativeLayout graphLayout;
    private TextView txtBody;

    public SmallIAMRootView(Context context, PushData data, String imagePath)
    {
        super(context, data, imagePath);
        try
        {
            // Reading data.content below is only partly inside the inner try, so a null content
            // ends construction in the outer catch with a partly built view.
            this.pushData = data;

            //Check if the push data's actions have a value
            if(pushData.actions != null && pushData.actions.length > 0)
            {
                //Store the link and event in variables
                link = pushData.actions[0].link;
                event = pushData.actions[0].event;
            }

            //Set the default colors
            int textColor = Color.parseColor("#4e4e4e");
            int backgroundColor = Color.parseColor("#efefef");

            //Initialize variables holding the fonts parameters
            int fontSize = 12;
            int fontStyle = Typeface.NORMAL;

            //Initialize variables holding the background parameters
            boolean addBorder = false;
            int borderColor = Color.TRANSPARENT;

            //Try parsing the font, border and background customizations
            try
            {
                //Check if the pushData model has font customization parameters
                if (pushData.content.bodyFont != null)
                {
                    //Check if a font color value has been set, it's not null
                    if (pushData.content.bodyFont.color != null)
                    {
                        //Convert to a valid color int
                        textColor = Color.parseColor(pushData.content.bodyFont.color);
                    }

                    //Assign the received or default font size to a local var
                    fontSize = pushData.content.bodyFont.size;

                    //Assign a value to the font style variable
                    if ("normal".equals(pushData.content.bodyFont.style))
                    {
                        fontStyle = Typeface.NORMAL;
                    }
                    if ("bold".equals(pushData.content.bodyFont.style))
                    {
                        fontStyle = Typeface.BOLD;
                    }
                    if ("italic".equals(pushData.content.bodyFont.style))
                    {
                        fontStyle = Typeface.ITALIC;
                    }
                }

                //Check if the pushData model has background customization parameters
                if (pushData.content.background != null)
                {
                    // All parses share one try, so the first failure skips the rest. For example,
                    // an invalid background color leaves the border color transparent and
                    // addBorder false, while an already parsed text color is kept.
                    backgroundColor = Color.parseColor(pushData.content.background.color);

                    //Assign a value to the border color variable
                    borderColor = Color.parseColor(pushData.content.background.borderColor);

                    //Check if a border style must be added, once its color is known
                    addBorder = pushData.content.background.border;
                }
            }
            catch (Exception e)
            {
                SLog.w(TAG, "Error parsing push data: " + e.getMessage());
            }

            //Params of the Root layout of the In-app message view
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Anchors the message at the bottom center of its parent.
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(params);

            //The main in-app message relative layout - messageLayout
            content = new RelativeLayout(getContext());
            // Fixed 360×76 dp box; longer body text is cut at three lines, not grown.
            content.setLayoutParams(new LinearLayout.LayoutParams(
                    ImageHandler.dipsToPixels(context, 360),
                    ImageHandler.dipsToPixels(context, 76)));

            //Background with solid color variant
            ShapeDrawable messageLayoutDrawable = new ShapeDrawable();
            messageLayoutDrawable.setShape(new RectShape());
            messageLayoutDrawable.getPaint().setColor(backgroundColor);

            //Check if a border was requested
            if (!addBorder)
            {
                //Set the simple drawable as the background
                content.setBackground(messageLayoutDrawable);
            }
            else
            {
                //Background with a stroke variant
                GradientDrawable messageLayoutGDDrawable = new GradientDrawable();
                messageLayoutGDDrawable.setColor(backgroundColor);
                // Stroke width and the padding below are raw pixels, not dp. The padding keeps the
                // children inside the stroke.
                messageLayoutGDDrawable.setStroke(6, borderColor); //Border size + Color name/hex

                content.setPadding(8, 8, 8, 8);
                content.setBackground(messageLayoutGDDrawable);
            }

            content.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    action();
                }
            });

            //Media image view
            imgGraphic = new ImageView(getContext());
            // An id is required because the body is placed RIGHT_OF whichever graphic view ends up
            // in content.
            imgGraphic.setId(generateViewId());
            imgGraphic.setTag(TAG_GRAPHIC);
            imgGraphic.setBackgroundColor(backgroundColor);

            //Layout parameters of the image thumbnail
            RelativeLayout.LayoutParams relLayoutGraphParams = new RelativeLayout.LayoutParams(
                    ImageHandler.dipsToPixels(context, 85),
                    ImageHandler.dipsToPixels(context, 76));
            relLayoutGraphParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relLayoutGraphParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            imgGraphic.setLayoutParams(relLayoutGraphParams);
            imgGraphic.setPadding(0, 0, 0, 0);
            imgGraphic.setScaleType(ImageView.ScaleType.FIT_CENTER);

            //Load, resize and provide the image thumbnail
            Bitmap thumbnail = ImageHandler.loadAndScaleImage(getContext(), imagePath, 85, 76);

            //Check if a valid thumbnail was provided
            if (thumbnail != null)
            {
                //Assign the thumbnail
                imgGraphic.setImageBitmap(thumbnail);
            }

            //Check if a border should be added to the graphic
            if (pushData.content.graphicBorder != null && pushData.content.graphicBorder.border)
            {
                // Keeps the image from drawing over the padding where the border stroke is
                // painted.
                imgGraphic.setCropToPadding(true);

                GradientDrawable layoutDrawableGraphic = new GradientDrawable();
                // Black is used when the border color is missing or cannot be parsed.
                int graphicBorderColor = Color.BLACK;

                try
                {
                    graphicBorderColor = Color.parseColor(pushData.content.graphicBorder.borderColor);
                }
                catch (Exception e)
                {
                    SLog.w(TAG, "Error parsing graphic border color: " + e.getMessage());
                }

                layoutDrawableGraphic.setStroke(6, graphicBorderColor); //Border size + Color name/hex

                // Wrapper that carries the border; it takes the graphic's place in content and
                // gets its own id for RIGHT_OF.
                graphLayout = new RelativeLayout(getContext());
                RelativeLayout.LayoutParams layoutParamsGraphRL = new RelativeLayout.LayoutParams(
                        ImageHandler.dipsToPixels(context, 85),
                        ImageHandler.dipsToPixels(context, 76));
                layoutParamsGraphRL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParamsGraphRL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                graphLayout.setLayoutParams(layoutParamsGraphRL); //layout_width and layout_height
                graphLayout.setPadding(8, 8, 8, 8);
                graphLayout.setId(generateViewId());

                graphLayout.addView(imgGraphic);
                graphLayout.setBackground(layoutDrawableGraphic);
            }

            //Check if the graphic parent was created
            int graphicRoot;
            // graphLayout is only non-null when a graphic border was requested.
            if (graphLayout != null)
            {
                content.addView(graphLayout);
                graphicRoot = graphLayout.getId();
            }
            else
            {
                content.addView(imgGraphic);
                graphicRoot = imgGraphic.getId();
            }

            //Create a RelativeLayout to hold the body
            RelativeLayout relLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relLayoutParams.addRule(RelativeLayout.RIGHT_OF, graphicRoot);
            relLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Raw pixel margins separate the body from the graphic and the close button.
            relLayoutParams.setMargins(20, 0, 20, 0);
            relLayout.setLayoutParams(relLayoutParams);

            //Create a TextView for the body
            txtBody = new TextView(getContext());
            txtBody.setId(generateViewId());
            txtBody.setTag(TAG_BODY);
            txtBody.setText(pushData.content.body != null ? pushData.content.body : "");
            txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            // Keeps the current typeface family and only applies the style.
            txtBody.setTypeface(txtBody.getTypeface(), fontStyle);
            txtBody.setTextColor(textColor);
            txtBody.setGravity(Gravity.START);
            txtBody.setMaxLines(3);
            txtBody.setEllipsize(TextUtils.TruncateAt.END);
            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            txtBody.setLayoutParams(bodyLayoutParams);
            relLayout.addView(txtBody);

            //Add the relative layout to the main layout
            content.addView(relLayout);

            //Button to dismiss the message
            TextView closeBtn = new TextView(getContext());
            closeBtn.setText("\u00D7");
            closeBtn.setTag(TAG_CLOSE_BTN);

            //Create relative layout params to place the close button at the top right
            RelativeLayout.LayoutParams layoutParamsClose = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParamsClose.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParamsClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParamsClose.setMargins(0,0,20, 0);
            closeBtn.setLayoutParams(layoutParamsClose);
            closeBtn.setBackgroundColor(Color.TRANSPARENT);
            // Close only notifies the listener; removing the view is left to it.
            closeBtn.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (inAppActionListener != null)
                    {
                        inAppActionListener.onInAppMessageDismiss();
                    }
                }
            });

            //Add the button to the layout
            content.addView(closeBtn);

            //Add relative layout As main layout
            addView(content);

            // Set last, so a view that failed part-way never carries the root tag.
            setTag(TAG_ROOT_LAYOUT);
        }
        catch (Exception e)
        {
            //Get the exception message
            String exceptionMessage = e.getLocalizedMessage();
            //Assign the result
            exceptionMessage = exceptionMessage == null ? e.getMessage() : exceptionMessage;
            //Assign a default error message
            exceptionMessage = exceptionMessage == null ? "An unknown exception occurred " +
                    "when parsing push data for small in-app message." : exceptionMessage;
            //A problem occurred parsing the push data;
            SLog.e(TAG, exceptionMessage);
        }
    }

    /**
     * Tapping anywhere on the message body reports the first action's event and link.
     */
    private void action()
    {
        if (inAppActionListener != null)
        {
            inAppActionListener.onInAppMessageAction(this, event, link);
        }
    }

    private void dismiss()
    {
        if (inAppActionListener != null)
        {
            inAppActionListener.onInAppMessageDismiss();
        }
    }
}
