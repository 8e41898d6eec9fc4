package com.daldelin.custombook.packets;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * V2: Initialize a new empty V2 book and obtain it.
 */
@Data
@NoArgsConstructor
public class C2S_InitBookV2 {}
