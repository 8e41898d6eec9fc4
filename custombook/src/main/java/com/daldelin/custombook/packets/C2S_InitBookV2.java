package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/** Initialize/create a new empty Book V2 item. */
@Data @NoArgsConstructor
public class C2S_InitBookV2 {}
