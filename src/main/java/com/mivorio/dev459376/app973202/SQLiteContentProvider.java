/*
 * Abstract ContentProvider base holding one Boolean per calling thread in a ThreadLocal.
 */
package com.mivorio.dev459376.app973202;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
