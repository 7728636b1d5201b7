/*
 * Builds alert dialogs in the Dialog_Alert style from code. Builder collects a title, a message,
 * an optional custom view, up to three buttons and two cancel flags. build then creates the dialog
 * and lays out a vertical column: message on top, custom view filling the middle, button bar at
 * the bottom. A button appears only when a click listener was set for it, and separators are shown
 * only between visible buttons. The view-taking constructor instead wraps a single view in a
 * LinearLayout and uses that as the whole content.
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.R;

public class ThemedAlertDialog extends Dialog {

    private LinearLayout content;

    protected ThemedAlertDialog(Context context) {
        super(context, R.style.Dialog_Alert);
    }

    protected ThemedAlertDialog(Context context, View view) {
        super(context, R.style.Dialog_Alert);
        setView(view);
    }

    protected void setView(View view) {
        // The wrapper gives the view full width and lets it keep its own height.
        content = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(view, contentParams);
        setContentView(content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    public static class Builder {

        private Context ctx;

        /**
         * Both cancel flags default to false, so a built dialog ignores the back key and outside
         * touches unless told otherwise.
         */
        private boolean isCancelable = false;

        private boolean isCanceledOnTouchOutside = false;

        private CharSequence title;

        private View view;

        /**
         * -1 means no text was set; the resource is looked up only when the matching listener is
         * non-null.
         */
        private int positiveResId = -1;

        private int neutralResId = -1;

        private int negativeResId = -1;

        private String messageText;

        private View.OnClickListener positiveListener;

        private View.OnClickListener neutralListener;

        private View.OnClickListener negativeListener;

        public Builder(Context ctx) {
            this.ctx = ctx;
        }

        public ThemedAlertDialog build() {
            // Uses the plain constructor; the content is set directly rather than through setView.
            ThemedAlertDialog dialog = new ThemedAlertDialog(ctx);
            dialog.setTitle(title);
            LinearLayout content = createContent();
            // Small padding on all four sides surrounds the message, the view and the buttons.
            int offset = translateDimensionToPixels(R.dimen.viewOffsetSmall);
            content.setPadding(offset, offset, offset, offset);
            dialog.setContentView(content);
            dialog.setCancelable(isCancelable);
            // Dialog turns cancelable on when outside-touch cancelling is set to true, so this
            // call runs after setCancelable and takes precedence.
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside);
            return dialog;
        }

        public void setContentView(View view) {
            this.view = view;
        }

        public void setMessage(String message) {
            this.messageText = message;
        }

        public void setMessage(int resId) {
            // The string is resolved immediately with the builder's context.
            this.messageText = ctx.getString(resId);
        }

        private LinearLayout createContent() {
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(LinearLayout.VERTICAL);
            // Null or empty message text adds no view at all.
            if (!TextUtils.isEmpty(messageText)) {
                TextView message = new TextView(ctx);
                message.setText(messageText);
                message.setTextAppearance(ctx, R.style.TextAppearance_DialogMessage);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int offset = translateDimensionToPixels(R.dimen.viewOffsetMedium);
                // Margins differ per side: medium on the left, small on the right and large below,
                // which separates the text from what follows.
                params.leftMargin = offset;
                offset = translateDimensionToPixels(R.dimen.viewOffsetSmall);
                params.rightMargin = offset;
                offset = translateDimensionToPixels(R.dimen.viewOffsetLarge);
                params.bottomMargin = offset;
                params.gravity = Gravity.TOP;
                content.addView(message, params);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Weight 1 lets the custom view take whatever height the message and footer leave.
            params.weight = 1;
            if (view != null) {
                content.addView(view, params);
            }
            LinearLayout footer = createFooter();
            if (footer != null) {
                // New params are needed here because the earlier ones belong to the custom view.
                params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int offset = translateDimensionToPixels(R.dimen.viewOffsetMedium);
                params.topMargin = offset;
                params.gravity = Gravity.BOTTOM;
                content.addView(footer, params);
            }
            int width = translateDimensionToPixels(R.dimen.minDialogWidth);
            // Keeps narrow content from shrinking the dialog below minDialogWidth.
            content.setMinimumWidth(width);
            return content;
        }

        private int translateDimensionToPixels(int resId) {
            // getDimensionPixelOffset truncates the scaled value to an int.
            return ctx.getResources().getDimensionPixelOffset(resId);
        }

        private int translateAttributeDimensionToPixels(int resId) {
            TypedValue value = new TypedValue();
            ctx.getTheme().resolveAttribute(resId, value, true);
            // Resolves a theme attribute, following references because of true, and scales it by
            // the display metrics; the cast drops any fraction.
            float dimension = value.getDimension(ctx.getResources().getDisplayMetrics());
            return (int)dimension;
        }

        public void setPositiveButton(int resid, View.OnClickListener listener) {
            this.positiveResId = resid;
            this.positiveListener = listener;
        }

        public void setNeutralButton(int resid, View.OnClickListener listener) {
            this.neutralResId = resid;
            this.neutralListener = listener;
        }

        public void setNegativeButton(int resid, View.OnClickListener listener) {
            this.negativeResId = resid;
            this.negativeListener = listener;
        }

        private LinearLayout createFooter() {
            LinearLayout footer = null;
            // With no listeners the dialog has no button bar, and createContent skips it.
            if (positiveListener == null && negativeListener == null && neutralListener == null) {
                return footer;
            }
            LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the layout params set in createContent are the ones
            // that apply.
            footer = (LinearLayout)li.inflate(R.layout.dialog_button_bar, null);
            if (positiveListener != null) {
                Button positive = (Button)footer.findViewById(R.id.button_positive);
                positive.setText(ctx.getString(positiveResId));
                positive.setVisibility(View.VISIBLE);
                positive.setOnClickListener(positiveListener);
            }
            if (neutralListener != null) {
                // Example: positive and negative alone show only separator2, all three show both
                // separators, and neutral alone shows none.
                if (positiveListener != null) {
                    View separator = footer.findViewById(R.id.separator1);
                    separator.setVisibility(View.VISIBLE);
                }
                Button neutral = (Button)footer.findViewById(R.id.button_neutral);
                neutral.setText(ctx.getString(neutralResId));
                neutral.setVisibility(View.VISIBLE);
                neutral.setOnClickListener(neutralListener);
            }
            if (negativeListener != null) {
                if (positiveListener != null || neutralListener != null) {
                    View separator = footer.findViewById(R.id.separator2);
                    separator.setVisibility(View.VISIBLE);
                }
                Button negative = (Button)footer.findViewById(R.id.button_negative);
                negative.setText(ctx.getString(negativeResId));
                negative.setVisibility(View.VISIBLE);
                negative.setOnClickListener(negativeListener);
            }

            return footer;
        }

        public void setTitle(CharSequence title) {
            this.title = title;
        }

        public void setTitle(int titleId) {
            this.title = ctx.getString(titleId);
        }

        public void setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
        }

        public void setCanceledOnTouchOutside(boolean isCanceledOnTouchOutside) {
            this.isCanceledOnTouchOutside = isCanceledOnTouchOutside;
        }
    }
}
