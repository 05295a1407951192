package com.apps.hindi.economy.reader.data

data class BMLImg(var imgUrl: String, var copyRightReference: String) :BMLTag(imgUrl)
