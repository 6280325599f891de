/*
 * Declares an empty package-private final class implementing zzd, adding no members.
 */
package com.google.android.gms.stats;

final class b_2 implements zzd
{
}
