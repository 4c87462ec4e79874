/*
 * Stand-in for the maker's image library: the fetch behaviour that hands the image to the
 * callback (the only one this stand-in has).
 */
package com.qualator.wdimage.imagelib.fetch;

public class FetchImgForCallback {
}
