package com.torsatro.core.base

/**
 * Base of the repositories that the view models talk to.
 */
abstract class BaseRepository
