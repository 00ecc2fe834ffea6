/*
 * Selects the asymmetric key-exchange commands for mutual authentication, depending on the
 * terminalPrivacyDisabled flag. With privacy disabled there are no preceding steps and only a
 * single final command is used. Otherwise one ephemeral-exchange step comes first, then a final
 * certificate exchange that receives the previous response. The keyset and the dynamic-KEK flag
 * are passed unchanged to every command.
 */
package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.commands.AuthenticatedKeyExchangeCommands;
import com.assaabloy.seos.access.commands.Command;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.crypto.SessionCrypto;
import com.assaabloy.seos.access.util.CommandCreator;

import java.util.Collections;
import java.util.List;

class AsymmetricAuthentication extends MutualAuthenticationTemplate {

	private final AuthenticationKeyset authenticationKeyset;

	private final boolean terminalPrivacyDisabled;

	private final boolean isUseDynamicKek;

	AsymmetricAuthentication(final Session session, final SymmetricKeyPair kekKeyPair,
			final AuthenticationKeyset authenticationKeyset, final boolean terminalPrivacyDisabled,
			final boolean isUseDynamicKek) {
		super(session, kekKeyPair);
		this.authenticationKeyset = authenticationKeyset;
		this.terminalPrivacyDisabled = terminalPrivacyDisabled;
		this.isUseDynamicKek = isUseDynamicKek;
	}

	@Override
	List<CommandCreator<byte[], byte[]>> authenticationChain() {
		// Must branch on the same flag as finalCreator, so the chain and the final step stay
		// matched: an empty chain goes with NoTerminalPrivacy, and a single ephemeral step goes
		// with the certificate exchange.
		if (terminalPrivacyDisabled) {
			return Collections.emptyList();
		} else {
			return Collections.singletonList(
					new CommandCreator<byte[], byte[]>() {
						@Override
						public Command<byte[]> create(final byte[] previousResponse) {
							// The cast runs only when create is called, so a keyset of another
							// type fails with ClassCastException then, not at construction.
							return AuthenticatedKeyExchangeCommands.TerminalPrivacy
									.ephemeralExchange((AsymmetricAuthenticationKeyset) authenticationKeyset,
											isUseDynamicKek);
						}
					});
		}
	}

	@Override
	CommandCreator<SessionCrypto, byte[]> finalCreator() {
		if (terminalPrivacyDisabled) {
			return new CommandCreator<SessionCrypto, byte[]>() {
				@Override
				public Command<SessionCrypto> create(final byte[] previousResponse) {
					return AuthenticatedKeyExchangeCommands.NoTerminalPrivacy
							.command((AsymmetricAuthenticationKeyset) authenticationKeyset, isUseDynamicKek);
				}
			};
		} else {
			return new CommandCreator<SessionCrypto, byte[]>() {
				@Override
				public Command<SessionCrypto> create(final byte[] previousResponse) {
					// Forwards the preceding response unchanged to the certificate exchange.
					return AuthenticatedKeyExchangeCommands.TerminalPrivacy
							.certificateExchange((AsymmetricAuthenticationKeyset) authenticationKeyset,
									isUseDynamicKek, previousResponse);
				}
			};
		}
	}
}
