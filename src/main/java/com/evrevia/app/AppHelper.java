/*
 * Checks recovery phrases against bitcoinj's BIP39 word list and checksum. Each failure becomes an
 * AppResult holding an AppException with its own code. The stricter safety check runs the validity
 * check first, then adds length and repetition rules.
 */
package com.evrevia.app;

import org.bitcoinj.crypto.MnemonicCode;
import org.bitcoinj.crypto.MnemonicException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class AppHelper {
    public static AppResult<Boolean> isSeedPhraseValid(String phrase) {
        try {
            MnemonicCode.INSTANCE.check(words(phrase));
            return new AppResult<>(true);
        } catch (MnemonicException.MnemonicLengthException e) {
            return failure("The recovery phrase has a wrong number of words", "SEED_INVALID_LENGTH");
        } catch (MnemonicException.MnemonicWordException e) {
            return failure("Unknown word in the recovery phrase: " + e.badWord, "SEED_INVALID_WORD");
        } catch (MnemonicException e) {
            return failure("The recovery phrase checksum is wrong", "SEED_INVALID_CHECKSUM");
        }
    }

    public static AppResult<Boolean> isSeedPhraseSafe(String phrase) {
        AppResult<Boolean> valid = isSeedPhraseValid(phrase);
        if (valid.isFailure()) {
            return valid;
        }
        List<String> words = words(phrase);
        // A phrase that passes the checksum still fails here if it has fewer than 12 words.
        if (words.size() < 12) {
            return failure("The recovery phrase is shorter than 12 words", "SEED_TOO_SHORT");
        }
        // A set drops repeats, so a 12-word phrase that uses one word twice gives a set of 11 and
        // fails.
        if (new HashSet<>(words).size() < words.size()) {
            return failure("The recovery phrase repeats a word", "SEED_REPEATED_WORDS");
        }
        return valid;
    }

    /**
     * Trims the phrase, then splits it on runs of whitespace. A blank phrase gives an empty list,
     * not a list holding one empty word.
     */
    static List<String> words(String phrase) {
        String text = phrase.trim();
        return text.isEmpty() ? List.of() : Arrays.asList(text.split("\\s+"));
    }

    private static AppResult<Boolean> failure(String message, String code) {
        return new AppResult<Boolean>(new AppException(message, code));
    }
}
