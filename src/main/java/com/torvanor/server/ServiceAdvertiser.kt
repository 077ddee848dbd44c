/*
 * Contract for an advertiser that is started with start and released through close.
 */
package com.torvanor.server

import java.io.Closeable

internal interface ServiceAdvertiser : Closeable { fun start() }
