<?xml version="1.0" encoding="UTF-8"?>
<?name Dispensbesked?>
<?description Besked om dispens för överåriga spelare, ett per spelare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>

	<xsl:template match="/Report" mode="body">
		<xsl:for-each select="//Player[Overage]">
			<xsl:call-template name="heading">
				<xsl:with-param name="text" select="@name"/>
				<xsl:with-param name="break" select="position() &gt; 1"/>
			</xsl:call-template>
			<xsl:call-template name="fields">
				<xsl:with-param name="cols" select="'birthDate cup edition Team/name Team/category ^Team/name ^Club/name Team/Club/name Overage/status Overage/request Overage/decision'"/>
				<xsl:with-param name="heads">Född|Cup|Upplaga|Lag|Klass|Lag|Klubb|Klubb|Status|Ansökan|Beslut</xsl:with-param>
			</xsl:call-template>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
