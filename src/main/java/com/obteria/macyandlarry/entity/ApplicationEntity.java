package com.obteria.macyandlarry.entity;

/** Marker of the entities that ResponseParser's parsers build. */
public interface ApplicationEntity {
}
