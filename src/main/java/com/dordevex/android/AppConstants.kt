package com.dordevex.android

const val APP_TITLE = "安和AI助手"

/**
 * Default for AppPrefs.baseUrl; every client builds its requests on it.
 */
const val FIXED_BASE_URL = "https://ai.health-assistant.example"

/**
 * JVM system property that, when set, replaces [FIXED_BASE_URL] (runs and tests point it at the
 * stand-in server on loopback).
 */
const val BASE_URL_PROPERTY = "dordevex.baseUrl"
