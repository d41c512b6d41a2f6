package com.garrilia.mp3.lagu.sunda.offline;

/**
 * Declares an empty final class with no fields or methods.
 */
public final class UnusedPlaceholder {

}
