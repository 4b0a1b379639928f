package com.obmerex.live2.player

import com.obmerex.live2.R

/**
 * Same card as CustomCardPresenter, on the layout with the LIVE label.
 */
class CustomCardPresenterLive : CustomCardPresenter(R.layout.custom_card_tv_live)
