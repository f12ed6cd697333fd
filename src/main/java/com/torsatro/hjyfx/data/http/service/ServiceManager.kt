/*
 * Wraps the one MainService instance in a data class so it can be passed around.
 */
package com.torsatro.hjyfx.data.http.service

data class ServiceManager(
    val mainService: MainService
)
