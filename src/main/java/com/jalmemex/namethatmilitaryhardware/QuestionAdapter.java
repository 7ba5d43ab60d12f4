/*
 * Binds each reviewed Question to a list row showing its main picture, a counter, four answer
 * texts coloured by correctness and a thumbnail for each answer. Pictures come only from copies
 * already held by the app's progress store, and a missing one shows a placeholder. Every tap on a
 * picture looks up the answer name mapped to that view, starts a DownloadRunnable thread that
 * queues distractor names on the shared downloadManager, and asks the GameReview activity to show
 * a popup. While binding, it also records name-to-image mappings in the caller's imageUrls map.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class QuestionAdapter extends ArrayAdapter {
    /**
     * Shared with DownloadRunnable, which pushes names to the front of this manager.
     */
    DownloadManager downloadManager;
    MyApp app;
    private final Activity activity;
    /**
     * Backing array; its length is the denominator shown in each row's counter.
     */
    private final Question[] items;
    /**
     * Owned by the caller and filled during getView. The main picture's decoded name maps to its
     * stored image name, and each wrong answer maps to the variant image chosen for it.
     */
    private Map imageUrls;
    /**
     * Maps each ImageView to the answer name it stands for. Click listeners read this map, and
     * getView rewrites the entries for a row's views on every bind.
     */
    private Map viewChoiceNames;
    private int textSize;

    public QuestionAdapter(MyApp app, Activity activity, Question[] items,
                           int textSize, Map imageUrls,
                           DownloadManager downloadManager) {
        super(activity, R.layout.game_review_question_holder, items);
        this.app = app;
        this.activity = activity;
        this.items = items;
        this.textSize = textSize;
        this.imageUrls = imageUrls;
        this.viewChoiceNames = new HashMap();
        this.downloadManager = downloadManager;
    }

    /**
     * Builds or reuses a row, then rebinds every view from items[pos]. Each bind loads and
     * rescales the bitmaps again, because nothing is kept between calls.
     */
    public final View getView(int pos, View view, ViewGroup parent) {
        // Only a fresh row inflates its layout and attaches listeners. Because listeners read
        // viewChoiceNames at click time, a recycled row needs no new listeners, just the remapping
        // done below.
        if(view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.game_review_question_holder, null);
            final ViewHolder holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.gameReviewQuestionHolderImageView);
            holder.image.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    String choiceName = (String) viewChoiceNames.get(view);
                    // The database lookup and queueing run on a new thread, while the popup is
                    // requested at once on the calling thread.
                    Thread thread = new Thread(new DownloadRunnable(QuestionAdapter.this, choiceName));
                    thread.start();
                    ((GameReview) activity).showPopup(choiceName);
                }
            });
            // Returning true consumes long presses, so they trigger nothing else.
            holder.image.setOnLongClickListener(new View.OnLongClickListener() {
                public final boolean onLongClick(View v) {
                    return true;
                }
            });
            holder.counter = (TextView) view.findViewById(R.id.gameReviewQuestionHolderTextViewCounter);
            holder.option1Text = (TextView) view.findViewById(R.id.gameReviewQuestionHolderTextViewOpt1);
            holder.option2Text = (TextView) view.findViewById(R.id.gameReviewQuestionHolderTextViewOpt2);
            holder.option3Text = (TextView) view.findViewById(R.id.gameReviewQuestionHolderTextViewOpt3);
            holder.option4Text = (TextView) view.findViewById(R.id.gameReviewQuestionHolderTextViewOpt4);
            holder.option1Image = (ImageView) view.findViewById(R.id.gameReviewQuestionHolderImageViewOpt1);
            holder.option2Image = (ImageView) view.findViewById(R.id.gameReviewQuestionHolderImageViewOpt2);
            holder.option3Image = (ImageView) view.findViewById(R.id.gameReviewQuestionHolderImageViewOpt3);
            holder.option4Image = (ImageView) view.findViewById(R.id.gameReviewQuestionHolderImageViewOpt4);
            holder.option1Image.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    String choiceName = (String) viewChoiceNames.get(view);
                    Thread thread = new Thread(new DownloadRunnable(QuestionAdapter.this, choiceName));
                    thread.start();
                    ((GameReview) activity).showPopup(choiceName);
                }
            });
            holder.option2Image.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    String choiceName = (String) viewChoiceNames.get(view);
                    Thread thread = new Thread(new DownloadRunnable(QuestionAdapter.this, choiceName));
                    thread.start();
                    ((GameReview) activity).showPopup(choiceName);
                }
            });
            holder.option3Image.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    String choiceName = (String) viewChoiceNames.get(view);
                    Thread thread = new Thread(new DownloadRunnable(QuestionAdapter.this, choiceName));
                    thread.start();
                    ((GameReview) activity).showPopup(choiceName);
                }
            });
            holder.option4Image.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    String choiceName = (String) viewChoiceNames.get(view);
                    Thread thread = new Thread(new DownloadRunnable(QuestionAdapter.this, choiceName));
                    thread.start();
                    ((GameReview) activity).showPopup(choiceName);
                }
            });
            view.setTag(holder);
        }
        final ViewHolder holder = (ViewHolder) view.getTag();
        // The counter is 1-based: position 0 of 10 questions shows "1/10".
        holder.counter.setText(String.valueOf(pos + 1) + "/" + items.length);

        //picture questions
        Question question = items[pos];
        // imageShown stays false when the question has no image name or no stored bitmap. The
        // placeholder then also replaces any picture left over from the row's earlier position.
        boolean imageShown = false;
        Bitmap bitmap = null;
        String imageName = question.getImageName();
        if(imageName != null) {
            //Cache trick, open the image if it's already been downloaded
            int imageWidth = (int) (app.prefs.getInt("width", 100) / 1.8f);
            bitmap = app.getTracker().getProgress().loadBitmap(imageName, 2);
            if(bitmap != null) {
                float aspectRatio = (float) bitmap.getHeight() / bitmap.getWidth();
                int imageHeight = (int) (aspectRatio * imageWidth);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, true);
                // The unscaled bitmap is recycled once the scaled copy exists and is not used
                // again; at the target size the copy is the bitmap itself and is kept.
                if(scaledBitmap != bitmap) bitmap.recycle();
                float cornerRadius = 22.0f;
                RoundedBitmapDrawable roundedBitmap = new RoundedBitmapDrawable(scaledBitmap, cornerRadius, 4);
                holder.image.setImageDrawable(roundedBitmap);
                imageShown = true;
                String decodedName = AppHelper.decodeUnderscores(imageName);
                // Keyed by the decoded name, with the raw stored name as the value.
                imageUrls.put(decodedName, imageName);
            }
        }

        //no cached image, show a placeholder
        if(!imageShown) holder.image.setImageResource(R.drawable.ic_menu_report_image);

        String option1 = question.getChoice(0);
        String option2 = question.getChoice(1);
        String option3 = question.getChoice(2);
        String option4 = question.getChoice(3);
        // Correct and chosen answers are compared to each option text by string equality.
        String correctAnswer = question.getCorrectChoice();
        // Each option text is reset to white before colouring, because a recycled row still
        // carries the colours of its previous question.
        int white = Color.WHITE;
        String userAnswer = question.getChosenChoice();
        int green = Color.GREEN;
        int red = Color.RED;
        boolean optionImageShown = false;
        // The main picture is tied to the correct answer, so tapping it opens the popup for that
        // name.
        viewChoiceNames.put(holder.image, correctAnswer);
        viewChoiceNames.put(holder.option1Image, option1);
        viewChoiceNames.put(holder.option2Image, option2);
        viewChoiceNames.put(holder.option3Image, option3);
        viewChoiceNames.put(holder.option4Image, option4);

        //change color of text to reflect correct/incorrect/unselected answers
        holder.option1Text.setTextColor(white);
        holder.option2Text.setTextColor(white);
        holder.option3Text.setTextColor(white);
        holder.option4Text.setTextColor(white);

        //text questions,  option 1
        holder.option1Text.setText(option1);
        // The correct answer turns green whether or not it was chosen, a wrong chosen answer turns
        // red, and the others stay white. equals is called on the option itself, so each choice
        // must be non-null.
        if(option1.equals(correctAnswer)) {
            holder.option1Text.setTextColor(green);
        } else if(option1.equals(userAnswer)) {
            holder.option1Text.setTextColor(red);
        }
        holder.option1Text.setTextSize(textSize);

        //option2
        holder.option2Text.setText(option2);
        if(option2.equals(correctAnswer)) {
            holder.option2Text.setTextColor(green);
        } else if(option2.equals(userAnswer)) {
            holder.option2Text.setTextColor(red);
        }
        holder.option2Text.setTextSize(textSize);

        //option3
        holder.option3Text.setText(option3);
        if(option3.equals(correctAnswer)) {
            holder.option3Text.setTextColor(green);
        } else if(option3.equals(userAnswer)) {
            holder.option3Text.setTextColor(red);
        }
        holder.option3Text.setTextSize(textSize);

        //option4
        holder.option4Text.setText(option4);
        if(option4.equals(correctAnswer)) {
            holder.option4Text.setTextColor(green);
        } else if(option4.equals(userAnswer)) {
            holder.option4Text.setTextColor(red);
        }
        holder.option4Text.setTextSize(textSize);

        //picture questions
        List options = question.getChoices();
        int correctIndex = question.getCorrectIndex();

        // The loop expects the choices list to hold at least four entries, one for each option
        // view.
        for(int curIndex = 0; curIndex < 4; ++curIndex) {
            optionImageShown = false;
            String answerChoice = (String)options.get(curIndex);

            // A variant image name is requested for this answer on every bind; a null result
            // leaves the placeholder in place.
            String url = app.getTracker().getDatabase().randomVariant(answerChoice);

            if(url != null) {
                // The correct answer is skipped, so only wrong answers get an imageUrls entry from
                // this loop.
                if(curIndex != correctIndex) {
                    imageUrls.put(answerChoice, url);
                }

                // Thumbnails use the stored width divided by 4.5, so 720 gives 160 px. Images
                // taller than 1.5 times their width drop to width divided by 5.5, so a 200x400
                // source at width 720 becomes 130x260.
                int imageWidth = (int) (app.prefs.getInt("width", 100) / 4.5f);

                // A null bitmap leaves optionImageShown false, so the placeholder branch below
                // runs.
                Bitmap sourceBitmap = app.getTracker().getProgress().loadBitmap(url, 4);
                if(sourceBitmap != null) {
                    int imageHeight = sourceBitmap.getHeight();
                    int sourceWidth = sourceBitmap.getWidth();
                    float aspectRatio = (float) imageHeight / sourceWidth;
                    float cornerRadius;
                    if(aspectRatio > 1.5f) {
                        imageWidth = (int) (app.prefs.getInt("width", 100) / 5.5f);
                    }

                    int newHeight = (int) (aspectRatio * imageWidth);

                    Bitmap newBitmap = Bitmap.createScaledBitmap(sourceBitmap, imageWidth, newHeight, true);
                    // The source is recycled only when scaling produced a new bitmap object.
                    if(newBitmap != sourceBitmap) sourceBitmap.recycle();
                    cornerRadius = 12.0f;
                    RoundedBitmapDrawable roundedImage = new RoundedBitmapDrawable(newBitmap, cornerRadius, 1);
                    optionImageShown = true;

                    switch(curIndex) {
                        case 0:
                            holder.option1Image.setImageDrawable(roundedImage);
                            break;
                        case 1:
                            holder.option2Image.setImageDrawable(roundedImage);
                            break;
                        case 2:
                            holder.option3Image.setImageDrawable(roundedImage);
                            break;
                        case 3:
                            holder.option4Image.setImageDrawable(roundedImage);
                            break;
                    }
                }
            }

            //no cached image for this option, show a placeholder
            if(!optionImageShown) {
                switch(curIndex) {
                    case 0:
                        holder.option1Image.setImageResource(R.drawable.ic_menu_report_image);
                        break;
                    case 1:
                        holder.option2Image.setImageResource(R.drawable.ic_menu_report_image);
                        break;
                    case 2:
                        holder.option3Image.setImageResource(R.drawable.ic_menu_report_image);
                        break;
                    case 3:
                        holder.option4Image.setImageResource(R.drawable.ic_menu_report_image);
                        break;
                }
            }
        }
        return view;
    }

    /**
     * Holds a row's looked-up child views in the row's tag, so rebinding skips findViewById.
     */
    static final class ViewHolder {
        public ImageView image;
        public TextView option3Text;
        public TextView option1Text;
        public ImageView option4Image;
        public ImageView option2Image;
        public TextView option4Text;
        public ImageView option1Image;
        public TextView counter;
        public ImageView option3Image;
        public TextView option2Text;
    }
}
