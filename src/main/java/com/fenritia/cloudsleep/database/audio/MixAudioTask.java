/*
 * Wraps a MixAudioDao_Impl, one MixAudio and a kind number so that a single-row operation can be
 * passed around as a single-argument function, and invoke picks the operation by that kind.
 */
package com.fenritia.cloudsleep.database.audio;

import androidx.sqlite.SQLiteConnection;

import kotlin.coroutines.Continuation;
import functions.BindingInflater;

public final class MixAudioTask implements BindingInflater {

	/**
	 * Kind 0 upserts and casts the argument to a Continuation. Kind 1 inserts, 2 inserts while
	 * ignoring conflicts, 3 deletes, and any other value updates, each casting the argument to a
	 * SQLiteConnection.
	 */
	public final int $logProxyKind;
	public final MixAudioDao_Impl dao;
	public final MixAudio audio;

	public MixAudioTask(MixAudioDao_Impl dao, MixAudio audio,
			int logProxyKind) {
		$logProxyKind = logProxyKind;
		this.dao = dao;
		this.audio = audio;
	}

	// Runs the DAO operation selected by the kind passed to the constructor
	@Override
	public final Object invoke(Object argument) {
		switch ($logProxyKind) {
		case 0:
			return MixAudioDao_Impl.runUpsert(dao, audio,
					(Continuation) argument);
		case 1:
			return MixAudioDao_Impl.runInsert(dao, audio,
					(SQLiteConnection) argument);
		case 2:
			return MixAudioDao_Impl.runInsertIgnore(dao, audio,
					(SQLiteConnection) argument);
		case 3:
			return MixAudioDao_Impl.runDelete(dao, audio,
					(SQLiteConnection) argument);
		default:
			break;
		}
		return MixAudioDao_Impl.runUpdate(dao, audio, (SQLiteConnection) argument);
	}

}
