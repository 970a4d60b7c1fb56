/*
 * Hilt-injected factory that builds a car connection gateway from the application context. It
 * reads the connection type LiveData from a CarConnection, and each create() constructs a new
 * CarConnection.
 */
package com.valdario.nextlimit.core.data.car

import android.content.Context
import androidx.car.app.connection.CarConnection
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

class AndroidCarConnectionGatewayFactory @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : CarConnectionGatewayFactory {

    override fun create(): CarConnectionGateway =
        AndroidCarConnectionGateway(
            connectionType = CarConnection(context).type
        )
}
