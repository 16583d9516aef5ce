/*
 * Holds five fixed int constants under odd names; the class has no methods, state or behaviour of
 * its own.
 */
package com.revenuecat.purchases.strings.gHr.xtdcchiocinztcnfzktzzck;

public final class syjvpaupssjsvqqsuasvbrbuwjuym {
    public static final int BVOQATSBEG = 498651598;

    public static final int FFGBQMIPOU = -1977289324;

    public static final int KPPRGQLMUQ = -2071330043;

    public static final int OSNCZENWHE = 1971997150;

    public static final int TROEKUYXWL = -1567276150;
}
