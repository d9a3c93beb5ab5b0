package dev.beldevio.mobile.feature.progress
