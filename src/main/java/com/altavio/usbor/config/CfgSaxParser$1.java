package com.altavio.usbor.config;
