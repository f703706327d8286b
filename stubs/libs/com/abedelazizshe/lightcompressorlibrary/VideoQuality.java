// Stand-in for LightCompressor (not served here): the quality the app asks for (the stand-in copies as is).
package com.abedelazizshe.lightcompressorlibrary;

/**
 * Only HIGH exists here; the library also offers lower and higher qualities.
 */
public enum VideoQuality {
    HIGH
}
