<?xml version="1.0" encoding="UTF-8"?>
<?name Sista match?>
<?description Varje lags sista match?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Sista match per lag</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:if test="$matches">
		<fo:table table-layout="fixed" width="100%">
			<fo:table-column column-width="proportional-column-width(4)"/>
			<fo:table-column column-width="proportional-column-width(2)"/>
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-column column-width="proportional-column-width(2)"/>
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-header>
				<fo:table-row font-weight="bold">
					<fo:table-cell><fo:block>Lag</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Datum</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Tid</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Plan</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Nr</fo:block></fo:table-cell>
				</fo:table-row>
			</fo:table-header>
			<fo:table-body>
				<xsl:for-each select="$matches/@home[generate-id(..) = generate-id(key('match-team', .)[1])] | $matches/@away[generate-id(..) = generate-id(key('match-team', .)[1])]">
					<xsl:sort select="."/>
					<xsl:variable name="team" select="."/>
					<xsl:for-each select="key('match-team', .)">
						<xsl:sort select="@year" data-type="number" order="descending"/>
						<xsl:sort select="@doy" data-type="number" order="descending"/>
						<xsl:sort select="@time" order="descending"/>
						<xsl:if test="position() = 1">
							<fo:table-row>
								<fo:table-cell><fo:block><xsl:value-of select="$team"/></fo:block></fo:table-cell>
								<fo:table-cell><fo:block><xsl:value-of select="@date"/></fo:block></fo:table-cell>
								<fo:table-cell><fo:block><xsl:value-of select="@time"/></fo:block></fo:table-cell>
								<fo:table-cell><fo:block><xsl:value-of select="@arena"/></fo:block></fo:table-cell>
								<fo:table-cell><fo:block><xsl:value-of select="@nr"/></fo:block></fo:table-cell>
							</fo:table-row>
						</xsl:if>
					</xsl:for-each>
				</xsl:for-each>
			</fo:table-body>
		</fo:table>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
