package com.brarivo.blackbird.musicPlayer;
parcelable Spectrum;
