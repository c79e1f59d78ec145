<?xml version="1.0" encoding="UTF-8"?>
<?name Slutspelsträd?>
<?description Slutspelets omgångar med matcherna under varandra?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="landscape" select="true()"/>

	<xsl:key name="round" match="Match" use="concat(generate-id(ancestor::*[parent::Report]), '-', @round)"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="*[not(self::CupPrintSettings)][.//Match]">
			<xsl:variable name="division" select="generate-id()"/>
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="concat(@category, ' ', @name, @title)"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<fo:table table-layout="fixed" width="100%">
				<fo:table-body>
					<fo:table-row>
						<xsl:for-each select=".//Match[generate-id() = generate-id(key('round', concat($division, '-', @round))[1])]">
							<xsl:sort select="@round" data-type="number"/>
							<fo:table-cell padding="2pt">
								<fo:block font-weight="bold" space-after="0.2cm"><xsl:value-of select="@roundName"/></fo:block>
								<xsl:for-each select="key('round', concat($division, '-', @round))">
									<xsl:sort select="@roundRank" data-type="number"/>
									<fo:block space-after="0.3cm" border="0.5pt solid #999999" padding="2pt">
										<fo:block><xsl:value-of select="concat(@nr, ' ', @date, ' ', @time)"/></fo:block>
										<fo:block><xsl:value-of select="@home"/></fo:block>
										<fo:block><xsl:value-of select="@away"/></fo:block>
										<fo:block>
											<xsl:apply-templates select="." mode="cell">
												<xsl:with-param name="col" select="'result'"/>
											</xsl:apply-templates>
										</fo:block>
									</fo:block>
								</xsl:for-each>
							</fo:table-cell>
						</xsl:for-each>
					</fo:table-row>
				</fo:table-body>
			</fo:table>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
