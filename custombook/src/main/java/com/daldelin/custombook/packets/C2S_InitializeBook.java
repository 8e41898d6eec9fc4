package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Request server to create a new custom book item. */
@Data @NoArgsConstructor
public class C2S_InitializeBook {}
