/*
 * An IOException, so it travels OkHttp's usual failure paths carrying every cause.
 */
package com.ralneria.android.promotion

import java.io.IOException

class EndpointUnavailableException(
    val failures: List<Throwable>
) : IOException("授权服务当前不可用")
