/*
 * Wraps a MixAudioInfoDatabase_MixAudioInfoDao_Impl, a list and a kind number so that one batch
 * operation can be passed around as a single-argument function, and invoke picks the operation by
 * that kind.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.sqlite.SQLiteConnection;

import kotlin.coroutines.Continuation;
import functions.BindingInflater;

import java.util.List;

public final class MixtureAudioInfoListTask
		implements
			BindingInflater {

	/**
	 * Kind 0 upserts and casts the argument to a Continuation. Kind 1 inserts, 2 updates, and any
	 * other value deletes the list, each with a SQLiteConnection. The numbering differs from
	 * MixAudioListTask, so callers must use this class's numbers.
	 */
	public final int $logProxyKind;
	public final MixAudioInfoDatabase_MixAudioInfoDao_Impl dao;
	public final List list;

	public MixtureAudioInfoListTask(
			MixAudioInfoDatabase_MixAudioInfoDao_Impl dao,
			List list,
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
			return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runUpsertAll(
					dao, list,
					(Continuation) argument);
		case 1:
			return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runInsertAll(
					dao, list, (SQLiteConnection) argument);
		case 2:
			return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runUpdateAll(
					dao, list, (SQLiteConnection) argument);
		default:
			break;
		}
		return MixAudioInfoDatabase_MixAudioInfoDao_Impl.runDeleteAll(
				dao, list, (SQLiteConnection) argument);
	}

}
