package com.brarivo.blackbird.musicPlayer;
parcelable Playlist;
