package com.obteria.macyandlarry.entity;

/** A text template; toString is the text. */
public class TemplateContent {
    public String content;

    public TemplateContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return content == null ? "" : content;
    }
}
