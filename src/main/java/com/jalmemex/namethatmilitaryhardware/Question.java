/*
 * Holds one quiz question: an image name, the answer choices, the index of the correct choice and
 * the index the player picked, which is -1 until answered. A question is built either from a
 * correct answer and a choice list or by parsing the ":-:"-joined string that serialize produces.
 * The image Drawable is transient, so Java serialization leaves it out.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Question implements Serializable {


    private String imageName;
    private List choices;
    private int correctIndex = 0;
    private int chosenIndex = -1;
    private transient Drawable image;
    private long startTime = 0L;

    public Question(String answer, List choices, String imageName) {
        this.choices = choices;
        this.imageName = imageName;
        // indexOf gives -1 when the answer is not among the choices, and getCorrectChoice then
        // returns the text "null".
        correctIndex = this.choices.indexOf(answer);
    }

    public Question(String s) {
        super();
        choices = new ArrayList(4);
        // Needs at least seven fields: image name, four choices, correct choice and chosen choice;
        // fewer fields throw ArrayIndexOutOfBoundsException. Indexes are found by text lookup, so
        // duplicate choices resolve to the first match.
        final String[] split = s.split(":-:");
        imageName = split[0];
        choices.add(split[1]);
        choices.add(split[2]);
        choices.add(split[3]);
        choices.add(split[4]);
        correctIndex = choices.indexOf(split[5]);
        chosenIndex = choices.indexOf(split[6]);
    }

    public final int getCorrectIndex() {
        return correctIndex;
    }

    public final String getChoice(final int n) {
        // An index past the end returns "null"; a negative index still reaches choices.get.
        if (choices.size() < n + 1) {
            return "null";
        }
        return (String) choices.get(n);
    }

    public final void setImage(final Drawable image) {
        this.image = image;
    }

    public final int getChosenIndex() {
        return chosenIndex;
    }

    public final void setChosenIndex(final int chosenIndex) {
        this.chosenIndex = chosenIndex;
    }

    public final List getChoices() {
        // Returns a copy, so callers cannot reorder the stored choices.
        final List list = new ArrayList(4);
        for (String s : (List<String>) choices) {
            list.add(s);
        }
        return list;
    }

    public final String getChosenChoice() {
        return (String) choices.get(chosenIndex);
    }

    public final String getImageName() {
        return imageName;
    }

    public final String getCorrectChoice() {
        if (correctIndex < 0) {
            return "null";
        }
        return (String) choices.get(correctIndex);
    }

    public final boolean isAnswered() {
        return chosenIndex >= 0;
    }

    public final boolean isCorrect() {
        // Before a pick, chosenIndex is -1, so this is false unless correctIndex is also -1.
        return correctIndex == chosenIndex;
    }

    public final void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public final long getElapsedTime() {
        // Measured from the last startTimer call; without one, startTime is 0 and the result is
        // the current epoch time in milliseconds.
        return System.currentTimeMillis() - startTime;
    }

    public final Drawable getImage() {
        return image;
    }

    public final String serialize() {
        final StringBuilder sb = new StringBuilder(64);
        sb.append(imageName + ":-:");
        for (int i = 0; i < choices.size(); ++i) {
            sb.append((String) choices.get(i) + ":-:");
        }
        sb.append(this.getCorrectChoice() + ":-:");
        // Needs an answered question, because a chosenIndex of -1 makes get throw; the field order
        // matches what the String constructor parses.
        sb.append((String) choices.get(chosenIndex));
        return sb.toString();
    }

    @Override
    public final String toString() {
        for (int i = 0; i < 100; ++i) {
            Log.e("wtf", "question tostring called");
        }
        return "";
    }
}
