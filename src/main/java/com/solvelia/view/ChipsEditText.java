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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.UserModel;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class ChipsEditText extends EditText {

    //region fields
    private static final String TAG = "ChipsEditText";
    /**
     * One delimiter follows every label, and getTextAtEnd skips exactly its length.
     */
    private static final String DELIMITER = " ";

    /**
     * Keyed by user id. Each span's source is the display name. Names may repeat, so text spans are
     * mapped back to ids by the span itself.
     */
    private Map<String, ImageSpan> userLabelsMap = new HashMap<>();
    private LabelDeleteListener labelDeleteListener;
    private TextWatcher textWatcher;
    //endregion

    //region interfaces

    /**
     * Callback interface for labels deletion
     */
    public interface LabelDeleteListener {

        /**
         * Called every time some user is removed from labels
         *
         * @param userId - id of the user that is removed
         */
        void onUserLabelDeleted(String userId);
    }
    //endregion

    //region enums

    /**
     * Define the mode the TextWatcher is watching
     */
    private enum TextWatcherEdit {
        IDLE, ADD, DELETE, REPLACE;
    }
    //endregion

    //region constructors

    public ChipsEditText(Context context) {
        super(context);
        init();
    }

    public ChipsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChipsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    //endregion

    //region methods

    private int initY;
    private boolean isScrolling;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                isScrolling = false;
                initY = (int) event.getY();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                int posY = (int) event.getY();
                int diff = posY - initY;
                // A vertical move of more than 10 px marks the gesture as a scroll, so ACTION_UP
                // then triggers no label click.
                isScrolling = diff > 10 || diff < -10;
            }
            break;
            case MotionEvent.ACTION_UP: {
                if (isScrolling) {
                    break;
                }
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts view coordinates into layout coordinates by removing padding and adding
                // the scroll offset.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
                x += getScrollX();
                y += getScrollY();

                // Get the offset index for current touch area
                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Find the ClickableSpans on that offset index
                ClickableSpan[] link = getText().getSpans(off, off, ClickableSpan.class);

                // If there is a link
                if (link.length != 0) {
                    // Only the first span at the offset is clicked, and that click removes the
                    // label.
                    link[0].onClick(this);
                }
            }
        }
        // Super still handles every event, so the cursor and keyboard behave normally.
        return super.onTouchEvent(event);
    }

    /**
     * initializes the text watcher that separates the labels with delimiter and watches the text changes
     */
    private void init() {
        textWatcher = new TextWatcher() {

            //region TextWatcher implementation
            private TextWatcherEdit textWatcherEdit = TextWatcherEdit.IDLE;
            private String beforeEditString = null;
            private String afterEditString = null;
            private int afterEditCursorPosition = -1;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                afterEditString = s.toString();
                // This is the cursor position after the edit. For a pure deletion count is 0, so
                // it equals start.
                afterEditCursorPosition = start + count;

                // Detect the watcher mode
                if (before != count) {
                    // A length change decides ADD or DELETE. An equal-length change with different
                    // text is REPLACE, which is logged only.
                    textWatcherEdit = before > count ? TextWatcherEdit.DELETE : TextWatcherEdit.ADD;
                } else if (!beforeEditString.equals(afterEditString)) {
                    textWatcherEdit = TextWatcherEdit.REPLACE;
                } else {
                    textWatcherEdit = TextWatcherEdit.IDLE;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // This always runs before onTextChanged, so beforeEditString is set by the time it
                // is compared there.
                beforeEditString = s.toString();
            }

            /**
             * In ADD mode, characters added anywhere but at the end of the text are removed,
             * so the user cannot write inside the labels.<br/><br/>
             * In DELETE mode, when the cursor is inside a label, that label is removed and all the
             * remaining labels are rebuilt with their ImageSpan and ClickableSpan, so that no
             * partially deleted span is left behind.
             */
            @Override
            public void afterTextChanged(Editable s) {
                // The lock is the class object, so it is shared by every instance.
                synchronized (ChipsEditText.class) {
                    // The watcher is detached while it edits the text itself, so the replace or
                    // rebuild below does not call it again. It is re-attached at the end of this
                    // block.
                    removeTextChangedListener(this);
                    switch (textWatcherEdit) {
                        //region switch cases

                        case IDLE:
                            Timber.d("IDLE");
                            break;

                        case ADD:
                            Timber.d("ADD");
                            if (afterEditCursorPosition != s.length()) {
                                // Delete addition characters
                                s.replace(afterEditCursorPosition - (afterEditString.length() - beforeEditString.length()), afterEditCursorPosition, "");
                            }
                            break;

                        case DELETE:
                            Timber.d("DELETE");
                            // A label deleted whole, as with select all, has lost its span, which
                            // then reports -1 bounds. Each such user is removed here.
                            for (Object userId : userLabelsMap.keySet().toArray()) {
                                if (s.getSpanStart(userLabelsMap.get(userId)) < 0) {
                                    userLabelsMap.remove(userId);
                                    if (labelDeleteListener != null) {
                                        labelDeleteListener.onUserLabelDeleted((String) userId);
                                    }
                                }
                            }
                            for (int i = 0; i < userLabelsMap.size(); ++i) {
                                // Index i picks matching entries from the keys and values arrays,
                                // which line up while the map is unchanged. The loop breaks right
                                // after the single remove below.
                                String userId = (String) userLabelsMap.keySet().toArray()[i];
                                ImageSpan userImageSpan = (ImageSpan) userLabelsMap.values().toArray()[i];
                                int spanStart = s.getSpanStart(userImageSpan);
                                int spanEnd = s.getSpanEnd(userImageSpan);
                                // The end bound is inclusive, so a deletion that ends right after a
                                // label also removes it. Example: label span [0,5) with the
                                // delimiter at 5; backspace deletes index 5, the cursor becomes 5,
                                // which equals spanEnd, and the label goes. The start bound counts
                                // only if the label itself lost characters, so the following
                                // label, which now starts at 5, stays.
                                if (afterEditCursorPosition > spanStart && afterEditCursorPosition <= spanEnd
                                        || afterEditCursorPosition == spanStart && spanEnd - spanStart < userImageSpan.getSource().length()) {
                                    userLabelsMap.remove(userId);
                                    String textAtEnd = getTextAtEnd();
                                    // Build a spannable without the removed label and imageSpan and ClickableSpan.
                                    SpannableStringBuilder spannableString = new SpannableStringBuilder();
                                    ImageSpan[] spans = getText().getSpans(0, getText().length(), ImageSpan.class);
                                    for (int j = 0; j < spans.length; j++) {
                                        String userIdBis = getUserIdByName(spans[j]);
                                        // The removed user is no longer in the map, so its span
                                        // maps to null and is dropped, along with any span that is
                                        // no entry's.
                                        if (userIdBis == null || userIdBis.equals(userId)) {
                                            continue;
                                        }
                                        int start = spannableString.length();
                                        spannableString.append(spans[j].getSource());
                                        spannableString.setSpan(spans[j], start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        // The ImageSpan is reused, but each rebuild attaches a
                                        // fresh ClickableSpan bound to the id.
                                        spannableString.setSpan(getClickableSpan(userIdBis), start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannableString.append(DELIMITER);
                                    }
                                    // Free text after the last label survives the rebuild. Text
                                    // typed between labels does not.
                                    spannableString.append(textAtEnd);

                                    // Replace the entire spannable with the new one
                                    getText().clear();
                                    append(spannableString);
                                    // The listener fires only after the text has been replaced.
                                    if (labelDeleteListener != null) {
                                        labelDeleteListener.onUserLabelDeleted(userId);
                                    }
                                    break;
                                }
                            }
                            break;

                        case REPLACE:
                            Timber.d("REPLACE");
                            break;

                        default:
                            break;
                        //endregion
                    }

                    // A delete listener may have cleared the labels meanwhile, and clear() attaches
                    // the watcher again, so it is detached first to stay attached once.
                    removeTextChangedListener(this);
                    addTextChangedListener(this);
                }
            }
            //endregion
        };
        addTextChangedListener(textWatcher);
    }

    /**
     * Registers the LabelDeleteListener on this EditText.
     *
     * @param listener the delete listener instance
     */
    public void registerLabelDeleteListener(LabelDeleteListener listener) {
        labelDeleteListener = listener;
    }

    /**
     * Unregisters the LabelDeleteListener from this EditText.
     */
    public void unregisterLabelDeleteListener() {
        labelDeleteListener = null;
    }

    /**
     * Adds label to the EditText without a profile photo for the user.
     *
     * @param user - user instance
     */
    public void addLabel(UserModel user) {
        synchronized (ChipsEditText.class) {
            // A user id already present is ignored, so each user has at most one label.
            if (user == null || userLabelsMap.get(user.getUid()) != null) {
                Timber.e("addLabel - user == null || userLabelsMap.get(user.getUid()) != null");
                return;
            }
            removeTextChangedListener(textWatcher);

            // Create a rectangle image
            String text = user.getDisplayName();
            TextPaint mTextPaint = getPaint();
            // getPaint is the view's own paint, so its size and color are saved here and restored
            // after drawing.
            float originalTextSize = mTextPaint.getTextSize();
            int originalTextColor = mTextPaint.getColor();
            mTextPaint.setColor(Color.WHITE);

            int textSize = getContext().getResources().getDimensionPixelSize(R.dimen.chips_text_size);
            mTextPaint.setTextSize(textSize);

            int textImageMargin = Utils.dipToPixels(getContext(), 22);
            int bmpMargin = Utils.dipToPixels(getContext(), 5);
            int bottomSpace = 3 * bmpMargin;
            int bmpHeight = textImageMargin + bottomSpace;
            // Example at density 1: margins 22 and 5 give bottomSpace 15 and height 37. With 100
            // px of text the width is max(66, 22+20+100) = 142.
            int bmpWidth = Math.max(3 * textImageMargin, textImageMargin + 4 * bmpMargin + (int) Math.floor(mTextPaint.measureText(text, 0, text.length())));

            Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Drawable chipDrawable = getResources().getDrawable(R.drawable.chip_background);
            // The background is inset by half a margin on each side.
            chipDrawable.setBounds(bmpMargin / 2, bmpMargin / 2, bmpWidth - bmpMargin / 2, bmpHeight - bmpMargin / 2);
            chipDrawable.draw(canvas);

            Rect bounds = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            int height = bounds.bottom - bounds.top;
            int width = bounds.right - bounds.left;

            // Integer division centers the text vertically, to within a pixel.
            float y = bmpHeight / 2 + height / 2;
            canvas.drawText(text, 0, text.length(), bottomSpace / 2, y, mTextPaint);

            Bitmap bmpClose = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close);
            if (bmpClose != null) {
                RectF src = new RectF(0, 0, bmpClose.getWidth(), bmpClose.getHeight());
                // The close icon sits after the text in a textImageMargin square. CENTER keeps its
                // aspect ratio.
                RectF dst = new RectF(5 * bmpMargin / 2 + width, bottomSpace / 2, 5 * bmpMargin / 2 + width + textImageMargin, bottomSpace / 2 + textImageMargin);
                Matrix matrice = new Matrix();
                matrice.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(bmpClose, matrice, mTextPaint);
            }

            Drawable drawable = new BitmapDrawable(getResources(), bmp);
            drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());

            mTextPaint.setTextSize(originalTextSize);
            mTextPaint.setColor(originalTextColor);

            // Replace the selected content with the rectangle image with the text on it.
            createUserChip(user.getUid(), text, drawable);
            addTextChangedListener(textWatcher);
        }
    }

    /**
     * Adds label to the EditText with profile photo for the user.
     *
     * @param user  - user instance
     * @param photo - user profile photo (may be null)
     */
    public void addLabelWithPhoto(UserModel user, Bitmap photo) {
        synchronized (ChipsEditText.class) {
            if (user == null || userLabelsMap.get(user.getUid()) != null) {
                Timber.e("addLabelWithPhoto - user == null || userLabelsMap.get(user.getUid()) != null");
                return;
            }
            removeTextChangedListener(textWatcher);

            // Create a rectangle image
            String text = user.getDisplayName();
            TextPaint mTextPaint = getPaint();
            float originalTextSize = mTextPaint.getTextSize();
            int originalTextColor = mTextPaint.getColor();

            // The avatar square is 30 dp here, so the chip is taller than the one without a photo.
            int textImageMargin = Utils.dipToPixels(getContext(), 30);
            int bmpMargin = Utils.dipToPixels(getContext(), 5);
            int bottomSpace = 3 * bmpMargin;
            int bmpHeight = textImageMargin + bottomSpace;
            // The width reserves one square for the avatar and one for the close icon. At density
            // 1 with 100 px of text: max(90, 60+20+100) = 180.
            int bmpWidth = Math.max(3 * textImageMargin, 2 * textImageMargin + 4 * bmpMargin + (int) Math.floor(mTextPaint.measureText(text, 0, text.length())));

            Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            Drawable chipDrawable = getResources().getDrawable(R.drawable.chip_background);
            chipDrawable.setBounds(bmpMargin / 2, bmpMargin / 2, bmpWidth - bmpMargin / 2, bmpHeight - bmpMargin / 2);
            chipDrawable.draw(canvas);

            Bitmap photoBitmap;
            if (photo == null) {
                photoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
            } else {
                photoBitmap = photo;
            }

            if (photoBitmap != null) {
                RectF src = new RectF(0, 0, photoBitmap.getWidth(), photoBitmap.getHeight());
                RectF dst = new RectF(bottomSpace / 2, bottomSpace / 2, bottomSpace / 2 + textImageMargin, bottomSpace / 2 + textImageMargin);
                BitmapShader shader = new BitmapShader(photoBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                // FILL stretches the photo into the square, and the circle drawn with the shader
                // crops it round.
                matrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                shader.setLocalMatrix(matrix);
                mTextPaint.setShader(shader);
                canvas.drawCircle(dst.centerX(), dst.centerY(), dst.width() / 2, mTextPaint);
            }

            // The shader is cleared first so that the text and close icon are not painted with the
            // photo.
            mTextPaint.setShader(null);
            mTextPaint.setColor(Color.WHITE);
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            int height = bounds.bottom - bounds.top;
            int width = bounds.right - bounds.left;

            // The text starts after the avatar square plus two margins.
            float x = (float) 2 * bmpMargin + (float) textImageMargin;
            float y = bmpHeight / 2 + height / 2;
            canvas.drawText(text, 0, text.length(), x, y, mTextPaint);

            Bitmap bmpClose = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close);
            if (bmpClose != null) {
                RectF src = new RectF(0, 0, bmpClose.getWidth(), bmpClose.getHeight());
                RectF dst = new RectF(textImageMargin + width + 5 * bmpMargin / 2, bottomSpace / 2, 2 * textImageMargin + width + 5 * bmpMargin / 2, bottomSpace / 2 + textImageMargin);
                Matrix matrice = new Matrix();
                matrice.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                canvas.drawBitmap(bmpClose, matrice, mTextPaint);
            }

            Drawable drawable = new BitmapDrawable(getResources(), bmp);
            drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());

            mTextPaint.setTextSize(originalTextSize);
            mTextPaint.setColor(originalTextColor);

            // Replace the selected content with the rectangle image with the text on it.
            createUserChip(user.getUid(), text, drawable);
            addTextChangedListener(textWatcher);
        }
    }

    /**
     * Adds the given drawable as a chip label for the user to the EditText
     *
     * @param drawable bitmap image representation for the user label
     * @param userName user name
     * @param userId   user id
     */
    private void createUserChip(String userId, String userName, Drawable drawable) {
        // rebuild the spannable to include the ClickableSpan
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        ImageSpan[] spans = getText().getSpans(0, getText().length(), ImageSpan.class);
        for (int j = 0; j < spans.length; j++) {
            String userIdBis = getUserIdByName(spans[j]);
            if (userIdBis == null) {
                continue;
            }
            int start = spannableString.length();
            spannableString.append(spans[j].getSource());
            spannableString.setSpan(spans[j], start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(getClickableSpan(userIdBis), start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.append(DELIMITER);
        }

        // Create the image span for the new user
        ImageSpan imageSpan = new ImageSpan(drawable, userName);
        // The map entry is added before the rebuild finishes, so the new span resolves through
        // getUserIdByName.
        userLabelsMap.put(userId, imageSpan);

        // Add the click event on that ImageSpan
        int start = spannableString.length();
        spannableString.append(imageSpan.getSource());
        spannableString.setSpan(imageSpan, start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(getClickableSpan(userId), start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.append(DELIMITER);

        // Replace the entire spannable with this new spannable
        getText().clear();
        append(spannableString);
        // The cursor moves to the end so the next typed characters count as an append in ADD mode.
        setSelection(length());
    }

    /**
     * Retrieves the userId of the user whose label shows the given ImageSpan
     *
     * @param userLabel ImageSpan of the user's label
     * @return user id or null if not found
     */
    private String getUserIdByName(ImageSpan userLabel) {
        // Linear scan by span, since two users may share a display name.
        if (userLabel != null) {
            for (int i = 0; i < userLabelsMap.size(); i++) {
                if (userLabelsMap.values().toArray()[i] == userLabel) {
                    return (String) userLabelsMap.keySet().toArray()[i];
                }
            }
        }
        return null;
    }

    /**
     * Get the ClickableSpan for the given userId
     *
     * @param userId the UserId
     * @return new ClickableSpan instance
     */
    private ClickableSpan getClickableSpan(final String userId) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Timber.i("ClickableSpan - userId: " + userId);

                // removeLabel detaches the watcher itself, so the rebuild does not reach DELETE
                // handling.
                removeLabel(userId);

                if (labelDeleteListener != null) {
                    labelDeleteListener.onUserLabelDeleted(userId);
                }
            }
        };
    }

    /**
     * Removes the label from the EditText.
     *
     * @param user - user instance
     */
    public void removeLabel(UserModel user) {
        if (user == null || user.getUid() == null) {
            Timber.e("removeLabel - user == null || user.getUid() == null");
            return;
        }
        removeLabel(user.getUid());
    }

    /**
     * Removes a label from the EditText with the specified user id.
     *
     * @param userId - user id
     */
    public void removeLabel(String userId) {
        synchronized (ChipsEditText.class) {
            // Unknown ids return without touching the text.
            if (userLabelsMap.get(userId) == null) {
                Timber.e("userLabelsMap.get(userId) == null");
                return;
            }
            removeTextChangedListener(textWatcher);
            // Remove the label from the map
            userLabelsMap.remove(userId);
            // Read before the text is cleared, since it comes from the current buffer.
            String textAtEnd = getTextAtEnd();
            // Build a spannable without the removed label and imageSpan and ClickableSpan.
            SpannableStringBuilder spannableString = new SpannableStringBuilder();
            ImageSpan[] spans = getText().getSpans(0, getText().length(), ImageSpan.class);
            for (int j = 0; j < spans.length; j++) {
                String userIdBis = getUserIdByName(spans[j]);
                if (userIdBis == null || userIdBis.equals(userId)) {
                    continue;
                }
                int start = spannableString.length();
                spannableString.append(spans[j].getSource());
                spannableString.setSpan(spans[j], start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(getClickableSpan(userIdBis), start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.append(DELIMITER);
            }
            spannableString.append(textAtEnd);
            // Replace the entire spannable with the new one
            getText().clear();
            append(spannableString);
            addTextChangedListener(textWatcher);
        }
    }

    /**
     * Clears the labels from the EditText.
     */
    public void clear() {
        synchronized (ChipsEditText.class) {
            removeTextChangedListener(textWatcher);
            // Remove all ImageSpan
            userLabelsMap.clear();
            getText().clear();
            addTextChangedListener(textWatcher);
        }
    }

    /**
     * Get text at the end of the EditText after the last imageSpan
     *
     * @return Text at the end
     */
    public String getTextAtEnd() {
        String textAtEnd = null;
        ImageSpan[] spans = getText().getSpans(0, getText().length(), ImageSpan.class);
        if (spans.length > 0) { // Span(s) found
            ImageSpan lastSpan = spans[spans.length - 1];
            if (getText().getSpanEnd(lastSpan) < getText().length()) {
                // Skips the delimiter after the last label. Example: "Ann Bob hi" with the last
                // span ending at 7 gives subSequence(8,10) = "hi".
                textAtEnd = getText().subSequence(getText().getSpanEnd(lastSpan) + DELIMITER.length(), getText().length()).toString();
            }
        } else { // No span attached
            if (getText().length() > 0) {
                textAtEnd = getText().subSequence(0, getText().length()).toString();
            }
        }
        // Never returns null; with no text at all the result is "".
        if (textAtEnd == null) {
            textAtEnd = "";
        }
        return textAtEnd;
    }

    /**
     * Removes the text after the last imageSpan.
     */
    private void removeTextAtEnd() {
        ImageSpan[] spans = getText().getSpans(0, getText().length(), ImageSpan.class);
        if (spans.length > 0) { // Span(s) found
            ImageSpan lastSpan = spans[spans.length - 1];
            if (getText().getSpanEnd(lastSpan) < getText().length()) {
                // Leaves the delimiter after the last label in place.
                getText().replace(getText().getSpanEnd(lastSpan) + DELIMITER.length(), getText().length(), "");
            }
        } else { // No span attached
            getText().clear();
        }
    }

    /**
     * Removes all characters that are not part of a label.
     */
    private void removeNonSpannableText() {
        // Build a spannable with only the labels and their imageSpan and ClickableSpan.
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        // Like removeLabel's rebuild, but it keeps every mapped label and drops all free text.
        ImageSpan[] spans = getText().getSpans(0, getText().length(), ImageSpan.class);
        for (int j = 0; j < spans.length; j++) {
            String userId = getUserIdByName(spans[j]);
            if (userId == null) {
                continue;
            }
            int start = spannableString.length();
            spannableString.append(spans[j].getSource());
            spannableString.setSpan(spans[j], start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(getClickableSpan(userId), start, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.append(DELIMITER);
        }
        // Replace the entire spannable with the new one
        getText().clear();
        append(spannableString);
    }
    //endregion
}
