package com.zaltanix.faz0
