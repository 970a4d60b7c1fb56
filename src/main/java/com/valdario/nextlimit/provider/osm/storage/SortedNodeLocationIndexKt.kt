package com.valdario.nextlimit.provider.osm.storage
