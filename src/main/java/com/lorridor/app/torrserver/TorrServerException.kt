package com.lorridor.app.torrserver

/**
 * Ошибка TorrServer-ядра с машиночитаемым [reason]; по умолчанию "torrserver".
 */
class TorrServerException(message: String, val reason: String = "torrserver") : Exception(message)
