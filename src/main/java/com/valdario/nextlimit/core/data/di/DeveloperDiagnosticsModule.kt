/*
 * Maps the diagnostics interfaces to Android implementations. The network status source is cached
 * per component, while the document writer binding carries no scope.
 */
package com.valdario.nextlimit.core.data.di

import com.valdario.nextlimit.core.data.diagnostics.AndroidDiagnosticDocumentWriter
import com.valdario.nextlimit.core.data.diagnostics.AndroidNetworkStatusSource
import com.valdario.nextlimit.core.domain.DiagnosticDocumentWriter
import com.valdario.nextlimit.core.domain.NetworkStatusSource

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class DeveloperDiagnosticsModule {
    @Binds
    @Singleton
    internal abstract fun bindNetworkStatusSource(
        source: AndroidNetworkStatusSource,
    ): NetworkStatusSource

    @Binds
    internal abstract fun bindDiagnosticDocumentWriter(
        writer: AndroidDiagnosticDocumentWriter,
    ): DiagnosticDocumentWriter
}
