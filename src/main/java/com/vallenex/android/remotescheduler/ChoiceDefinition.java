package com.vallenex.android.remotescheduler;

import android.content.Context;

/**
 * One choice offered for a recording (a button or a settings row): its id (the title resource
 * unless given), its title (a resource or a text) and how it is drawn. Built fluently:
 * {@code new ChoiceDefinition(id).rightIcon(icon).respondOnKeyRight(true).indent(2)}.
 */
public class ChoiceDefinition {

    /**
     * Fixed at construction. A later titleId call changes the shown title but never the id.
     */
    private final int choiceId;
    private int titleId;
    private String title;
    private String leftIcon;
    private String rightIcon;
    private boolean respondOnKeyRight;
    private boolean header;
    private int indent;

    public ChoiceDefinition(int titleId) {
        // The title resource also serves as the choice id.
        this(titleId, titleId);
    }

    public ChoiceDefinition(int choiceId, int titleId) {
        this.choiceId = choiceId;
        this.titleId = titleId;
    }

    public ChoiceDefinition title(String title) {
        // A text title takes precedence over the title resource in getTitle.
        this.title = title;
        return this;
    }

    public ChoiceDefinition titleId(int titleId) {
        this.titleId = titleId;
        // The text title is cleared so that the new resource is the one shown.
        this.title = null;
        return this;
    }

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

    /**
     * @return the text title if one was set, else the title resource's string
     */
    public String getTitle(Context context) {
        // The resource is only looked up when no text title is set.
        return title != null ? title : context.getString(titleId);
    }
}
