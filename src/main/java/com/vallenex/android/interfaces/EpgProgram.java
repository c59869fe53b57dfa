package com.vallenex.android.interfaces;

/**
 * A program of the EPG; pay-per-view programs are bought through it.
 */
public interface EpgProgram extends TvProgram, Purchasable {
}
