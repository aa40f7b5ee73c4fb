package com.altavio.internal;

import java.util.Hashtable;

/**
 * A synchronized map of keys to values.
 */
public class Hashtable_cp extends Hashtable
{
}
