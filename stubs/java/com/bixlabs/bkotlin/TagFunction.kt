// Stand-in for the bkotlin library (not served here): getTAG(), the function form of the TAG property.
@file:JvmName("BKotlinTagFunction")

package com.bixlabs.bkotlin

fun Any.getTAG(): String = TAG
