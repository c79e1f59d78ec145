<?xml version="1.0" encoding="UTF-8"?>
<!-- The shared part of matchReport.xslt and its variants, which import this and set its variables -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="plain.xslt"/>

	<!--
		The match reports: one report per match. The variants import this template and change
		how many reports share a page, whether the players are listed, and the blank lines to fill.
	-->
	<xsl:variable name="per-page" select="1"/>
	<xsl:variable name="players" select="false()"/>
	<xsl:variable name="lines"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="$matches">
			<xsl:sort select="@year" data-type="number"/>
			<xsl:sort select="@doy" data-type="number"/>
			<xsl:sort select="@time"/>
			<xsl:sort select="@arena"/>
			<fo:block space-after="0.8cm">
				<xsl:if test="position() &gt; 1 and (position() - 1) mod $per-page = 0">
					<xsl:attribute name="break-before">page</xsl:attribute>
				</xsl:if>
				<xsl:call-template name="report"/>
			</fo:block>
		</xsl:for-each>
	</xsl:template>

	<xsl:template name="report">
		<fo:block font-size="12pt" font-weight="bold">
			<xsl:value-of select="concat(@nr, '  ', @category, '  ', @division)"/>
		</fo:block>
		<fo:block space-after="0.2cm">
			<xsl:value-of select="concat(@dayName, ' ', @date, ' ', @time, '  ', @arena, '  ', @roundName)"/>
		</fo:block>
		<fo:table table-layout="fixed" width="100%" border="0.5pt solid black">
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-column column-width="proportional-column-width(1)"/>
			<fo:table-body>
				<fo:table-row font-weight="bold">
					<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="@home"/></fo:block></fo:table-cell>
					<fo:table-cell padding="2pt"><fo:block><xsl:value-of select="@away"/></fo:block></fo:table-cell>
				</fo:table-row>
				<xsl:if test="$players">
					<fo:table-row>
						<fo:table-cell padding="2pt">
							<xsl:for-each select="HomePlayers/Player">
								<fo:block><xsl:value-of select="concat(@nbr, ' ', @name)"/></fo:block>
							</xsl:for-each>
							<xsl:for-each select="HomeLeaders/Leader">
								<fo:block font-style="italic"><xsl:value-of select="@name"/></fo:block>
							</xsl:for-each>
							<fo:block/>
						</fo:table-cell>
						<fo:table-cell padding="2pt">
							<xsl:for-each select="AwayPlayers/Player">
								<fo:block><xsl:value-of select="concat(@nbr, ' ', @name)"/></fo:block>
							</xsl:for-each>
							<xsl:for-each select="AwayLeaders/Leader">
								<fo:block font-style="italic"><xsl:value-of select="@name"/></fo:block>
							</xsl:for-each>
							<fo:block/>
						</fo:table-cell>
					</fo:table-row>
				</xsl:if>
			</fo:table-body>
		</fo:table>
		<fo:block space-before="0.2cm">
			<fo:inline font-weight="bold">Resultat: </fo:inline>
			<xsl:variable name="result">
				<xsl:apply-templates select="." mode="cell">
					<xsl:with-param name="col" select="'result'"/>
				</xsl:apply-templates>
			</xsl:variable>
			<xsl:choose>
				<xsl:when test="normalize-space($result)"><xsl:value-of select="$result"/></xsl:when>
				<xsl:otherwise>______ - ______</xsl:otherwise>
			</xsl:choose>
		</fo:block>
		<xsl:call-template name="blank-lines">
			<xsl:with-param name="labels" select="$lines"/>
		</xsl:call-template>
		<xsl:for-each select="Suspensions/Suspension">
			<fo:block>Avstängd: <xsl:value-of select="concat(@shirtNr, ' ', @name)"/></fo:block>
		</xsl:for-each>
		<fo:block space-before="0.2cm">
			<fo:inline font-weight="bold">Domare: </fo:inline>
			<xsl:apply-templates select="." mode="cell">
				<xsl:with-param name="col" select="'referees'"/>
			</xsl:apply-templates>
		</fo:block>
		<fo:block space-before="0.6cm">Underskrift domare: ____________________</fo:block>
	</xsl:template>

	<xsl:template name="blank-lines">
		<xsl:param name="labels"/>
		<xsl:if test="normalize-space($labels)">
			<fo:block space-before="0.2cm"><xsl:value-of select="substring-before(concat($labels, '|'), '|')"/>: ____________________</fo:block>
			<xsl:call-template name="blank-lines">
				<xsl:with-param name="labels" select="substring-after($labels, '|')"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
