/*
 * Shows a row of user chips inside a TextView: each chip is a bitmap drawn from a user's display
 * name, optionally with a round avatar and a close icon, placed as an ImageSpan plus a
 * ClickableSpan over the name text and followed by one space. addLabel and addLabelWithPhoto
 * render the bitmap and pass it to createUserChip, which appends it and records the chip's start
 * and end offsets under the user id. replaceLabelWithPhoto and removeLabel edit the text in place
 * and shift the stored offsets of later chips through updateSpanStartAndEnd. onTouchEvent maps a
 * tap to a text offset, looks it up in the stored ranges and fires that chip's click, which
 * reaches the registered LabelClickListener. The add, replace, remove and clear methods hold a
 * lock on the class object while they change the four maps, and clear resets all of them.
 */
package com.solvelia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.UserModel;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ChipsTextView extends TextView {

    private static final String TAG = "ChipsTextView";

    private static final String DELIMITER = " ";

    /**
     * Maps each user id to its chip's ImageSpan; a non-null entry also marks the id as present,
     * which the add methods use to reject duplicates and which replaceLabelWithPhoto and
     * removeLabel require.
     */
    private Map<String, ImageSpan> userLabelsMap = new HashMap<>();
    /**
     * Start offset of each user's chip in the text; the next map holds the exclusive end, which
     * includes the trailing delimiter, so in "Ann Bob " Ann spans 0 to 4 and Bob 4 to 8.
     */
    private Map<String, Integer> userSpanStarts = new HashMap<>();
    private Map<String, Integer> userSpanEnds = new HashMap<>();
    /**
     * Reverse lookup from each chip's ClickableSpan to its user id; onTouchEvent walks this map to
     * find the tapped chip, so it must hold one span per user.
     */
    private Map<ClickableSpan, String> clickableSpansMap = new HashMap<>();
    private LabelClickListener labelClickListener;

    // region Constructors Implementation
    public ChipsTextView(Context context) {
        super(context);
        init();
    }

    public ChipsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChipsTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    // endregion

    private void init() {
        // Set a movement method on the TextView
        setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * The listener is read when a chip is clicked, not when the chip is made, so chips added
     * earlier also report to a listener registered later.
     */
    public void registerLabelClickListener(LabelClickListener labelClickListener) {
        this.labelClickListener = labelClickListener;
    }

    /**
     * After this, taps are still matched to chips in onTouchEvent but reach no listener.
     */
    public void unregisterLabelClickListener() {
        this.labelClickListener = null;
    }

    /**
     * Draws a text-only chip: a background sized to the name, the name in white and, when
     * allowToDelete is set, a close icon to its right, then appends it through createUserChip; a
     * null user or an id already shown returns without change.
     */
    public void addLabel(UserModel user, boolean allowToDelete) {
        synchronized (ChipsTextView.class) {
            if (user == null || userLabelsMap.get(user.getUid()) != null) {
                Timber.e("addLabel - user == null || userLabelsMap.get(user.getUid()) != null");
                return;
            }
            String userDisplayName = user.getDisplayName();

            // The view's own paint is borrowed and changed for drawing, so its size and color are
            // saved here and restored before the chip is appended; otherwise the view's own text
            // would render in white at chip size.
            TextPaint tp = getPaint();
            float prevTextSize = tp.getTextSize();
            int prevColor = tp.getColor();

            tp.setColor(Color.WHITE);
            tp.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.chips_text_size));

            int totalHeight = Utils.dipToPixels(getContext(), 22);
            int totalPadding = Utils.dipToPixels(getContext(), 5);

            // Worked case, if the two dip values give 44 px and 10 px: the bitmap is 44 + 30 = 74
            // px tall, and a name measuring 100 px gives a width of 100 + 40 = 140, or 184 with
            // room for the close icon.
            int bitmapHeight = totalHeight + 3 * totalPadding;
            int bitmapWidth;
            if (allowToDelete) {
                bitmapWidth = totalHeight +
                        (int) Math.floor(tp.measureText(userDisplayName, 0, userDisplayName.length())) + totalPadding * 4;
            } else {
                bitmapWidth = (int) Math.floor(tp.measureText(userDisplayName, 0, userDisplayName.length())) + totalPadding * 4;
            }

            Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            Drawable drawable = getResources().getDrawable(R.drawable.chip_background);

            // The background is inset by half a padding on every side, leaving a transparent
            // margin between neighbouring chips.
            drawable.setBounds(totalPadding / 2, totalPadding / 2, bitmapWidth - totalPadding / 2, bitmapHeight - totalPadding / 2);
            drawable.draw(canvas);

            Rect bounds = new Rect();
            tp.getTextBounds(userDisplayName, 0, userDisplayName.length(), bounds);
            int h = bounds.bottom - bounds.top;
            int w = bounds.right - bounds.left;

            // Integer halves place the text's measured height around the bitmap's middle with the
            // baseline as its bottom; the text starts 1.5 paddings from the left, one padding
            // inside the background.
            float textYPos = bitmapHeight / 2 + h / 2;
            canvas.drawText(userDisplayName, 0, userDisplayName.length(), 3 * totalPadding / 2, textYPos, tp);

            if (allowToDelete) {
                Bitmap closeImg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close);

                if (closeImg != null) {
                    RectF src = new RectF(0, 0, closeImg.getWidth(), closeImg.getHeight());
                    // The close icon gets a square slot of side totalHeight, starting one padding
                    // past the text's end and 1.5 paddings from the top; CENTER keeps its aspect
                    // ratio inside that slot.
                    RectF dst = new RectF(w + 5 * totalPadding / 2, 3 * totalPadding / 2,
                            w + totalHeight + 5 * totalPadding / 2, totalHeight + 3 * totalPadding / 2);

                    Matrix m = new Matrix();
                    m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                    canvas.drawBitmap(closeImg, m, tp);
                }
            }
            // The bitmap becomes a drawable with explicit bounds because ImageSpan sizes the chip
            // from the drawable's bounds.
            Drawable drawableUser = new BitmapDrawable(getResources(), bitmap);
            drawableUser.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

            tp.setTextSize(prevTextSize);
            tp.setColor(prevColor);

            createUserChip(user.getUid(), userDisplayName, drawableUser);
        }
    }

    /**
     * Same guard as addLabel, but the chip carries a round avatar drawn by createUserDrawable,
     * which falls back to a default image when userAvatar is null.
     */
    public void addLabelWithPhoto(UserModel user, Bitmap userAvatar, boolean allowToDelete) {
        synchronized (ChipsTextView.class) {
            if (user == null || userLabelsMap.get(user.getUid()) != null) {
                Timber.e("addLabelWithPhoto - user == null || userLabelsMap.get(user.getUid()) != null");
                return;
            }
            String userDisplayName = user.getDisplayName();

            Drawable userDrawable = createUserDrawable(userDisplayName, userAvatar, allowToDelete);
            createUserChip(user.getUid(), userDisplayName, userDrawable);
        }
    }

    /**
     * Renders an avatar chip, background, circular avatar at the left, name to its right and an
     * optional close icon, on the view's borrowed paint, whose size and color are restored before
     * return; shared by addLabelWithPhoto and replaceLabelWithPhoto so a replaced chip has the
     * same layout as a new one.
     */
    private Drawable createUserDrawable(String userDisplayName, Bitmap userAvatar, boolean allowToDelete) {
        TextPaint tp = getPaint();
        float prevTextSize = tp.getTextSize();
        int prevColor = tp.getColor();

        tp.setColor(Color.WHITE);
        tp.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.chips_text_size));

        int imgWidth = Utils.dipToPixels(getContext(), 25);
        int totalPadding = Utils.dipToPixels(getContext(), 5);

        // Height is the avatar size plus three paddings; width is at least three avatar widths so
        // short names still give a wide chip. With a 50 px avatar and 10 px padding, a 60 px name
        // gives max(150, 60 + 50 + 40) = 150, and 200 once the close slot is added.
        int bitmapHeight = imgWidth + 3 * totalPadding;
        int bitmapWidth;
        if (allowToDelete) {
            bitmapWidth = Math.max(imgWidth * 3, (int) Math.floor(tp.measureText(userDisplayName, 0, userDisplayName.length())) + imgWidth * 2
                    + totalPadding * 4);
        } else {
            bitmapWidth = Math.max(imgWidth * 3, (int) Math.floor(tp.measureText(userDisplayName, 0, userDisplayName.length())) + imgWidth
                    + totalPadding * 4);
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Drawable drawable = getResources().getDrawable(R.drawable.chip_background);
        drawable.setBounds(totalPadding / 2, totalPadding / 2, bitmapWidth - totalPadding / 2, bitmapHeight - totalPadding / 2);
        drawable.draw(canvas);

        if (userAvatar == null) {
            userAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
        }
        if (userAvatar != null) {
            RectF src = new RectF(0, 0, userAvatar.getWidth(), userAvatar.getHeight());
            RectF dst = new RectF(3 * totalPadding / 2, 3 * totalPadding / 2, 3 * totalPadding / 2 + imgWidth, 3 * totalPadding / 2 + imgWidth);

            // The avatar is drawn as a circle by filling through a shader: the matrix maps the
            // whole avatar onto the square slot, with FILL stretching a non-square image, and
            // drawCircle with that paint shows only the round middle.
            BitmapShader shader = new BitmapShader(userAvatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix shaderMatrix = new Matrix();
            shaderMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(shaderMatrix);
            tp.setShader(shader);
            canvas.drawCircle(dst.centerX(), dst.centerY(), dst.width() / 2, tp);

        }

        // The shader has to be cleared before the name is drawn, or the name and afterwards the
        // view's own text would be painted with the avatar image.
        tp.setShader(null);
        tp.setColor(Color.WHITE);

        Rect bounds = new Rect();
        tp.getTextBounds(userDisplayName, 0, userDisplayName.length(), bounds);
        int h = bounds.bottom - bounds.top;
        int w = bounds.right - bounds.left;

        float textYPos = bitmapHeight / 2 + h / 2;
        // draw text vertically centered, right of the avatar
        canvas.drawText(userDisplayName, 0, userDisplayName.length(), 2 * totalPadding + imgWidth, textYPos, tp);

        if (allowToDelete) {
            Bitmap closeImg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close);

            if (closeImg != null) {
                RectF src = new RectF(0, 0, closeImg.getWidth(), closeImg.getHeight());
                // Here the name starts two paddings plus the avatar width from the left, so the
                // close slot begins half a padding past the name's end and both of its x edges
                // carry an extra imgWidth compared with addLabel.
                RectF dst = new RectF(w + imgWidth + 5 * totalPadding / 2, 3 * totalPadding / 2,
                        w + 2 * imgWidth + 5 * totalPadding / 2, imgWidth + 3 * totalPadding / 2);

                Matrix m = new Matrix();
                m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(closeImg, m, tp);
            }
        }

        Drawable drawableUser = new BitmapDrawable(getResources(), bitmap);
        drawableUser.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        tp.setTextSize(prevTextSize);
        tp.setColor(prevColor);

        return drawableUser;
    }

    /**
     * Appends one chip and records where it sits: the inserted text is the display name carrying
     * both spans, then DELIMITER outside them; the stored start is the length before appending and
     * the stored end is length() after. Appending "Cy" to "Ann Bob " stores 8 and 11, with the
     * spans on 8 to 10.
     */
    private void createUserChip(String userId, String userDisplayName, Drawable drawableUser) {
        ImageSpan imageSpan = new ImageSpan(drawableUser, userDisplayName);
        userLabelsMap.put(userId, imageSpan);

        Editable textAsEditable = getEditableText();
        // Before the first chip the buffer may not be editable, and a null Editable counts as
        // length 0.
        int length = textAsEditable != null ? textAsEditable.length() : 0;

        ClickableSpan clickableSpan = getClickableSpan(userId);

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(imageSpan.getSource());
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the name from joining the
        // chip's spans.
        spannable.setSpan(imageSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(clickableSpan, 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.append(DELIMITER);

        append(spannable);
        clickableSpansMap.put(clickableSpan, userId);
        userSpanStarts.put(userId, length);

        userSpanEnds.put(userId, length());

    }

    /**
     * Swaps an existing chip for a newly drawn avatar chip in place: the whole stored range,
     * delimiter included, is replaced by the name plus delimiter, later chips are shifted by the
     * change in length, and new image and click spans are set over the name; an unknown user
     * returns without change.
     */
    public void replaceLabelWithPhoto(UserModel user, Bitmap bitmap, boolean allowToDelete) {
        synchronized (ChipsTextView.class) {
            if (user == null || userLabelsMap.get(user.getUid()) == null) {
                Timber.e("replaceLabel - user == null || userLabelsMap.get(user.getUid()) == null");
                return;
            }

            String userId = user.getUid();
            String userDisplayName = user.getDisplayName();

            Drawable newDrawable = createUserDrawable(userDisplayName, bitmap, allowToDelete);
            ImageSpan newImageSpan = new ImageSpan(newDrawable, userDisplayName);
            // The image span's source is the display name, so the replacement has the same
            // name-plus-space shape that createUserChip appends.
            String replaceString = newImageSpan.getSource() + DELIMITER;

            int spannableLength = length();
            getEditableText().replace(userSpanStarts.get(userId), userSpanEnds.get(userId), replaceString);
            // diff is how much the text shrank, which later chips move back by. "Ann " replaced by
            // "Anna " gives 8 - 9 = -1 in "Ann Bob ", so Bob moves on by one.
            int diff = spannableLength - length();

            // A new ClickableSpan is made for the user; the loop below drops the old one from the
            // reverse map before this one is stored, keeping one entry per user.
            ClickableSpan clickableSpan = getClickableSpan(userId);

            // Runs while this chip's old end is stored, since the shift compares with it.
            updateSpanStartAndEnd(userId, diff);

            userLabelsMap.put(userId, newImageSpan);
            // As in createUserChip, the stored end includes the trailing delimiter, while the
            // spans cover only the name.
            int spanEnd = userSpanStarts.get(userId) + replaceString.length() - DELIMITER.length();
            // For "Anna " at start 0, spanEnd is 4 and the stored end is 5.
            userSpanEnds.put(userId, spanEnd + DELIMITER.length());

            // The keys are copied to an array first, so the remove inside the loop does not
            // disturb the iteration.
            Object[] keys = clickableSpansMap.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                ClickableSpan key = (ClickableSpan) keys[i];
                if (TextUtils.equals(userId, clickableSpansMap.get(key))) {
                    clickableSpansMap.remove(key);
                    break;
                }
            }
            clickableSpansMap.put(clickableSpan, userId);


            // Both spans cover only the name and leave the delimiter outside, matching
            // createUserChip.
            getEditableText().setSpan(newImageSpan, userSpanStarts.get(userId), spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            getEditableText().setSpan(clickableSpan, userSpanStarts.get(userId), spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Walks the values and keys of the same unchanged HashMap in step, so index i pairs a span
     * with its own key; returns the first match in map order when names repeat, and null for a
     * null name or no match.
     */
    private String getUserIdByName(String userDisplayName) {
        if (userDisplayName != null) {
            for (int i = 0; i < userLabelsMap.size(); i++) {
                ImageSpan span = (ImageSpan) userLabelsMap.values().toArray()[i];
                if (span.getSource().equals(userDisplayName)) {
                    return (String) userLabelsMap.keySet().toArray()[i];
                }
            }
        }
        return null;
    }

    /**
     * onClick listener for user labels.
     */
    private ClickableSpan getClickableSpan(final String userId) {
        // Each chip gets its own span bound to its user id; the movement method set in init
        // scrolls but does not dispatch span clicks, so onTouchEvent calls onClick itself.
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Timber.i("getClickableSpan - userId: " + userId);
                if (labelClickListener != null) {
                    labelClickListener.onUserLabelClicked(userId);
                }
            }
        };
    }

    /**
     * Rejects a null user or id before delegating, so this path never looks up a null id.
     */
    public void removeLabel(UserModel user) {
        if (user == null || user.getUid() == null) {
            Timber.e("removeLabel - user == null || user.getUid() == null");
            return;
        }
        removeLabel(user.getUid());
    }

    /**
     * Deletes a chip's whole stored range, delimiter included, then moves later chips back by that
     * length: removing Ann from "Ann Bob " leaves "Bob ", with Bob moved from 4–8 to 0–4. An
     * unknown id returns without change.
     */
    public void removeLabel(String userId) {
        synchronized (ChipsTextView.class) {
            ImageSpan imageSpan = userLabelsMap.get(userId);
            if (imageSpan == null) {
                Timber.e("removeLabel - userLabelsMap.get(userId) == null");
                return;
            }

            String replaceString = "";
            getEditableText().replace(userSpanStarts.get(userId), userSpanEnds.get(userId), replaceString);

            int spanLength = userSpanEnds.get(userId) - userSpanStarts.get(userId);
            // The shift runs before this user's offsets are removed, because updateSpanStartAndEnd
            // reads the removed chip's end to decide which chips come after it.
            updateSpanStartAndEnd(userId, spanLength);

            userLabelsMap.remove(userId);
            userSpanStarts.remove(userId);
            userSpanEnds.remove(userId);

            // Removes this user's single reverse-map entry, iterating over a copied key array.
            Object[] keys = clickableSpansMap.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                ClickableSpan key = (ClickableSpan) keys[i];
                if (TextUtils.equals(clickableSpansMap.get(key), userId)) {
                    clickableSpansMap.remove(key);
                    break;
                }
            }
        }
    }

    /**
     * Moves every other chip whose start lies at or after the given user's stored end back by
     * spanLength, leaving earlier chips alone; a negative spanLength moves them forward. The given
     * user must still be in both maps, since its end is read on each comparison.
     */
    private void updateSpanStartAndEnd(String userId, int spanLength) {
        Object[] keys = userSpanStarts.keySet().toArray();

        for (int i = 0; i < keys.length; i++) {
            String key = (String) keys[i];
            if (TextUtils.equals(key, userId)) {
                continue;
            }
            int userSpanStart = userSpanStarts.get(key);
            if (userSpanStart >= userSpanEnds.get(userId)) {
                userSpanStarts.put(key, userSpanStarts.get(key) - spanLength);
                userSpanEnds.put(key, userSpanEnds.get(key) - spanLength);
            }
        }
    }

    /**
     * Drops all chip bookkeeping together with the text, so onTouchEvent finds no stale ranges to
     * match.
     */
    public void clear() {
        synchronized (ChipsTextView.class) {
            userLabelsMap.clear();
            clickableSpansMap.clear();
            userSpanStarts.clear();
            userSpanEnds.clear();
            setText("");
        }
    }

    /**
     * Resolves a tap to a chip by text offset rather than by spans: DOWN records y, MOVE marks a
     * scroll once the finger is more than 10 px away vertically, and UP, unless scrolling,
     * converts the point to a layout offset and fires the chip whose stored range holds it. The
     * event is passed on to the superclass afterwards, so scrolling keeps working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isScrolling = false;
                initY = (int) event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                int endY = (int) event.getY();
                int deltaY = endY - initY;
                // Only the latest MOVE counts, so coming back within 10 px of the start clears the
                // flag again.
                if (deltaY > 10 || deltaY < -10) {
                    isScrolling = true;
                } else {
                    isScrolling = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (isScrolling) {
                    // Scrolling, no need check what link is clicked
                    break;
                }

                int x = (int) event.getX();
                int y = (int) event.getY();

                // Remove offset of the TextView
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                // Add the scroll offset
                x += getScrollX();
                y += getScrollY();

                // Get the current Layout (may need to be adjusted for spacing etc).
                Layout layout = getLayout();

                // Get the line that’s been clicked (if you have multiline text) and then get the character offset
                // inside that line.
                int line = layout.getLineForVertical(y);
                // getOffsetForHorizontal returns the nearest character offset on that line, so a
                // tap beyond a line's last character still maps to an offset on it.
                int offset = layout.getOffsetForHorizontal(line, x);

                // Each chip in the reverse map is checked against its stored range, and the first
                // range holding the offset fires.
                Object[] keys = clickableSpansMap.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    ClickableSpan key = (ClickableSpan) keys[i];
                    String value = clickableSpansMap.get(key);

                    int start = userSpanStarts.get(value);
                    int end = userSpanEnds.get(value);

                    // The end is exclusive, so a tap on a chip's trailing space matches that chip,
                    // while the next chip's first offset, which equals this end, does not.
                    if (offset >= start && offset < end) {
                        // call onClick of ClickableSpan
                        key.onClick(this);
                        break;
                    }
                }
                break;

        }

        return super.onTouchEvent(event);
    }

    /**
     * Touch state carried from ACTION_DOWN to ACTION_UP: the y of the last down event and the
     * outcome of the last move check.
     */
    private int initY;
    private boolean isScrolling;

    /**
     * Receives the user id of the chip that was tapped.
     */
    public interface LabelClickListener {
        void onUserLabelClicked(String uid);
    }
}
