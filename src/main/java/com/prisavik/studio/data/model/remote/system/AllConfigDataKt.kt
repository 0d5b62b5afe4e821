package com.prisavik.studio.data.model.remote.system
