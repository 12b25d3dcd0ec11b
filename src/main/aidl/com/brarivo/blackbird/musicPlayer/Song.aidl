package com.brarivo.blackbird.musicPlayer;
parcelable Song;
