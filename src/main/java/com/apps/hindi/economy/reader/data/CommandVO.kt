/*
 * A mutable data class that pairs a CommandType with a script string.
 */
package com.apps.hindi.economy.reader.data

import com.apps.hindi.economy.CommandType

data class CommandVO(var type: CommandType,var script:String)
