package com.obteria.macyandlarry.entity;

import java.util.ArrayList;

/** A list of parsed entities that is itself an entity. */
public class Group<T extends ApplicationEntity> extends ArrayList<T> implements ApplicationEntity {
    private static final long serialVersionUID = 1L;
}
