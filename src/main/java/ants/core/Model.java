package ants.core;

/**
 * A model of a place: a Thing that the place gateway creates by class name and the place sets
 * going (see Place.loadModels).
 */
public interface Model {
}
