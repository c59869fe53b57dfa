package com.vallenex.android.remotescheduler;

import android.content.Context;

/**
 * One recording option (a button, or a row of the series settings), built fluently. The choice
 * id tells options apart; by default it is the title resource. A title given as text wins over
 * the title resource.
 */
public class ChoiceDefinition {

    private final int choiceId;
    private int titleId;
    private String title;
    private String leftIcon;
    private String rightIcon;
    private boolean respondOnKeyRight;
    private boolean header;
    private int indent;

    public ChoiceDefinition(int titleId) {
        this(titleId, titleId);
    }

    public ChoiceDefinition(int choiceId, int titleId) {
        this.choiceId = choiceId;
        this.titleId = titleId;
    }

    public ChoiceDefinition title(String title) {
        this.title = title;
        return this;
    }

    public ChoiceDefinition titleId(int titleId) {
        this.titleId = titleId;
        this.title = null;
        return this;
    }

    /**
     * @param icon an icon font glyph, or null for none
     */
    public ChoiceDefinition leftIcon(String icon) {
        this.leftIcon = icon;
        return this;
    }

    public ChoiceDefinition rightIcon(String icon) {
        this.rightIcon = icon;
        return this;
    }

    public ChoiceDefinition respondOnKeyRight(boolean respond) {
        this.respondOnKeyRight = respond;
        return this;
    }

    public ChoiceDefinition asHeader() {
        this.header = true;
        return this;
    }

    public ChoiceDefinition indent(int indent) {
        this.indent = indent;
        return this;
    }

    public int getChoiceId() {
        return choiceId;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getTitle(Context context) {
        return title != null ? title : context.getString(titleId);
    }
}
