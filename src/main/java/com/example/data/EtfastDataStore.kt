package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One DataStore per process: the delegate keeps a single instance for the file, as DataStore
 * requires.
 */
val Context.etfastDataStore: DataStore<Preferences> by preferencesDataStore(name = "etfast_preferences")
