/*
 * Wraps a MixAudioDao_Impl, a list and a kind number so that one batch operation can be passed
 * around as a single-argument function, and invoke picks the operation by that kind.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.sqlite.SQLiteConnection;

import kotlin.coroutines.Continuation;
import functions.BindingInflater;

import java.util.List;

public final class MixAudioListTask implements BindingInflater {

	/**
	 * Kind 0 inserts, 1 updates and 2 deletes the list. Any other value upserts it, and in that
	 * case the argument must be a Continuation rather than a SQLiteConnection.
	 */
	public final int $logProxyKind;
	public final MixAudioDao_Impl dao;
	public final List list;

	public MixAudioListTask(MixAudioDao_Impl dao, List list,
			int logProxyKind) {
		$logProxyKind = logProxyKind;
		this.dao = dao;
		this.list = list;
	}

	// Runs the DAO operation selected by the kind passed to the constructor
	@Override
	public final Object invoke(Object argument) {
		switch ($logProxyKind) {
		case 0:
			return MixAudioDao_Impl.runInsertAll(dao, list,
					(SQLiteConnection) argument);
		case 1:
			return MixAudioDao_Impl.runUpdateAll(dao, list,
					(SQLiteConnection) argument);
		case 2:
			return MixAudioDao_Impl.runDeleteAll(dao, list,
					(SQLiteConnection) argument);
		default:
			break;
		}
		return MixAudioDao_Impl.runUpsertAll(dao, list,
				(Continuation) argument);
	}

}
