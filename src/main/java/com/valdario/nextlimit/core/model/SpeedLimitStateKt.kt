package com.valdario.nextlimit.core.model
