/*
 * Picks a random sponsor banner for a placement id, unless the user has disabled that placement in
 * the wallet configuration. The sponsor list is fetched once and cached for the singleton's life.
 * A failed fetch is logged and not cached, so the next call tries again.
 */
package com.evrevia.app;

import com.evrevia.core.WalletConfig;
import com.evrevia.sponsor.Sponsors;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

public class AppBanners {
    private static final Logger log = LoggerFactory.getLogger(AppBanners.class);
    private static final AppBanners INSTANCE = new AppBanners();
    private final Random mRandom = new Random();
    private List<Sponsors.Sponsor> mSponsors;

    public static AppBanners getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null when the placement is disabled, the fetch fails or no sponsor's JSON carries
     * this bannerId. Otherwise each matching sponsor is equally likely.
     */
    public synchronized Sponsors.Sponsor getRandomBanner(String bannerId) {
        if (WalletConfig.getInstance().isBannerDisabled(bannerId)) {
            return null;
        }
        if (mSponsors == null) {
            try {
                mSponsors = Sponsors.fetch();
            } catch (IOException | JSONException e) {
                log.error("sponsors fetch failed", e);
                return null;
            }
        }
        List<Sponsors.Sponsor> place = mSponsors.stream()
                .filter(s -> bannerId.equals(s.toJSON().optString("bannerId"))).collect(Collectors.toList());
        return place.isEmpty() ? null : place.get(mRandom.nextInt(place.size()));
    }

    public void disableBanner(String bannerId) {
        WalletConfig.getInstance().disableBanner(bannerId);
    }
}
