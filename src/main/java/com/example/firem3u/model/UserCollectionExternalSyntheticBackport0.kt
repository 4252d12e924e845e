package com.example.firem3u.model
