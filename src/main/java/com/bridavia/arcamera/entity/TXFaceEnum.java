/*
 * Declares eight field-less constants; only identity and declaration order distinguish them.
 */
package com.bridavia.arcamera.entity;

public enum TXFaceEnum {
   TXFACE_DETECT,
   TXFACE_SWAP_GENDER,
   TXFACE_CARTOON,
   TXFACE_AGE_OLD,
   TXFACE_AGE_YOUNG,
   TXFACE_FACE_SWIPE,
   TXFACE_SEGMENT_PORTRAIT,
   TXFACE_IMAGE_ENHANCE;
}
